/*
 * Holds one grid entry: the file name in product_name and the selection flag toggled by the
 * adapter and read by save and share. The image URL and id are only stored and returned.
 */
package com.valletec.whatsappstatus;

public class Model {

	private String product_name;
	private String android_image_url;
	private String id;





	/**
	 * Defaults to false, so entries built with the one-argument constructor start unchecked.
	 */
	private boolean isSelected;

	public Model(String product_name) {

		this.product_name=product_name;

	}

	public Model(String product_name, boolean isSelected) {
		this.product_name = product_name;
		this.isSelected = isSelected;

	}

	public boolean isSelected() {
		return isSelected;
	}


	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}



	public String getProduct_name() {
		return product_name;
	}

	public void setProduct_name(String product_name) {
		this.product_name = product_name;
	}

	public String getAndroid_image_url() {
		return android_image_url;
	}

	public void setAndroid_image_url(String android_image_url) {
		this.android_image_url = android_image_url;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}







}
