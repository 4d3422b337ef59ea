/*
 * Serializable value for one cart entry, filled by CartStore.getCartList; prices stay as the
 * stored strings and are never parsed.
 */
package com.obdera.chinaacc.ebook.pad.bookshop.entity;

import java.io.Serializable;

/**
 * 购物车中的一本书
 */
public class BookInfo implements Serializable {

	/**
	 * Book id, from the bookid column of shopp_cart.
	 */
	private String id;
	private String name;
	private String imageUrl;
	/**
	 * Kept as text, so stored formatting such as decimals stays as it is.
	 */
	private String price;
	private String originalPrice;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** 封面地址, 书籍不在本地书籍表中时为null */
	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	/** 原价, 与现价不同时划线显示 */
	public String getOriginalPrice() {
		return originalPrice;
	}

	public void setOriginalPrice(String originalPrice) {
		this.originalPrice = originalPrice;
	}
}
