/*
 * Enumerates form control kinds, each tied to a text key; fromString maps a key back to its
 * constant and toString returns that key, so the two round-trip.
 */
package com.melvovex.trexa.eFormApp.entity;

public enum ControlType {
	
	
    DF_CONTROL_TYPE_TEXT("text"),
    DF_CONTROL_TYPE_NUMBER("number"),
    DF_CONTROL_TYPE_CHECKBOX("checkbox"),
    DF_CONTROL_TYPE_OPTION_LIST("optionList"),
    DF_CONTROL_TYPE_IMAGE("image"),
	DF_CONTROL_TYPE_SIGNATURE("signature"),
    DF_CONTROL_RADIO_GROUP("radioButtonContainer"),
    DF_CONTROL_RADIO("radioButton"),
    DF_CONTROL_TYPE_DATETIME("datetime"),
    DF_CONTROL_TYPE_FORMULA("formula"),
    DF_CONTROL_TYPE_REDIRECT("redirect"),
    DF_CONTROL_TYPE_LINK("text-link"),
    DF_CONTROL_TYPE_DRAWING("drawing");
    
    String text;	  
    ControlType(String text) {
        this.text = text;
    }
    
    /**
     * Matching ignores case, so "TEXT" yields DF_CONTROL_TYPE_TEXT; a null or unrecognised key
     * returns null rather than throwing.
     */
    public static ControlType fromString(String text) {
        if (text != null) 
        {
          for (ControlType b : ControlType.values()) 
	      {
	          if (text.equalsIgnoreCase(b.text)) 
	              return b;
	      }
        }
        return null;
    }
    
    @Override
    public String toString(){
        return text;
    }

}
