/*
 * Describes one entry by one of three sources: a resource id, an album path, or an image url with
 * a click url. res_id is 0 for both string constructors.
 */
package com.cynovo.mainPackage;

class CoverPagerItem{
	int res_id;
	int merchad_id;
	String albumUrl, imageUrl, clickUrl;
	
	public CoverPagerItem(int merchad_id, int res){
		res_id=res;
		this.merchad_id=merchad_id;
	}
	public CoverPagerItem(int merchad_id, String path){
		albumUrl=path;
		res_id=0;
		this.merchad_id=merchad_id;
	}
	public CoverPagerItem(int merchad_id, String imgUrl, String clickUrl){
		this.clickUrl = clickUrl;
		this.imageUrl = imgUrl;
		this.merchad_id=merchad_id;
		res_id=0;
	}
}
