/*
 * Mutable holder pairing a numeric form id with a string template id; the no-argument constructor
 * leaves formId at 0 and formTemplateId null.
 */
package com.melvovex.trexa.eFormApp.common;

public class FormClipboardItem {

	private long formId;
	private String formTemplateId;
	
	public FormClipboardItem(){}
	
	public FormClipboardItem(long formId,String formTemplateId){
		this.formId=formId;
		this.formTemplateId=formTemplateId;
	}
	
	public long getFormId() {
		return formId;
	}
	public void setFormId(long formId) {
		this.formId = formId;
	}
	public String getFormTemplateId() {
		return formTemplateId;
	}
	public void setFormTemplateId(String formTemplateId) {
		this.formTemplateId = formTemplateId;
	}
	
	
	
}
