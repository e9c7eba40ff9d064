/*
 * Holds a member's MUN and caption; isValid is true only when both are non-null and non-empty.
 */
package com.norbevia.rap.actions.v5spechelpers;

public class MemberInfo {
	private String mun;
	private String memberCaption;
	
	public MemberInfo(String mun, String memberCaption){
		this.mun = mun;
		this.memberCaption=memberCaption;
	}
	public String getMUN(){
		return this.mun;
	}
	public String getMemberCaption(){
		return this.memberCaption;
	}
	public boolean isValid(){
		return mun != null && mun.length() > 0 && memberCaption != null && memberCaption.length() > 0;
	}
	

}
