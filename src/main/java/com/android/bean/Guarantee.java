/*
 * Serializable bean holding a url and a list of ItemsEntity entries, each with an icon address and
 * a label. Setters store values as given and getters return them unchanged, including the list
 * reference.
 */
package com.android.bean;

import java.io.Serializable;
import java.util.List;

public class Guarantee implements Serializable {

	private static final long serialVersionUID = 1122632409520537993L;
	private List<ItemsEntity> items;//保障条目列表
	private String url;

	public void setItems(List<ItemsEntity> items) {
		this.items = items;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public List<ItemsEntity> getItems() {
		return items;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Non-static inner class, so each entry is tied to an enclosing Guarantee and is serialized
	 * along with it.
	 */
	public class ItemsEntity implements Serializable {

		private static final long serialVersionUID = -5699372790866353873L;
		private String iconUrl;//icon地址
		private String label;//标签

		public void setIconUrl(String iconUrl) {
			this.iconUrl = iconUrl;
		}

		public void setLabel(String label) {
			this.label = label;
		}

		public String getIconUrl() {
			return iconUrl;
		}

		public String getLabel() {
			return label;
		}
	}
}
