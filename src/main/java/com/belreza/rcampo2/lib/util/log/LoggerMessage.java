/*
 * Carries one log entry: the simple name of the source Context or Class, a tag, and a text or
 * exception. The entry renders as "Name/tag: text", which is the form LoggerThread writes to the
 * log file.
 */
package com.belreza.rcampo2.lib.util.log;

import android.content.Context;

public class LoggerMessage{
	public String contextName;
	public String tag;
	public Object oText;

	/**
	 * Only a Context (by its runtime class) or a Class yields a name. Any other source leaves
	 * contextName null, shown later as "no-context".
	 */
	public LoggerMessage(Object classOrContext, String tag, Object textoOuExcecao){
		if(classOrContext != null){
			if(classOrContext instanceof Context){
				this.contextName = ((Context)classOrContext).getClass().getSimpleName();
			}else if(classOrContext instanceof Class){
				this.contextName = ((Class)classOrContext).getSimpleName();
			}
		}
		this.tag = tag;
		this.oText = textoOuExcecao;
	}

	/**
	 * An exception becomes its toString followed by one line per non-null stack frame; anything
	 * else goes through String.valueOf.
	 */
	public String getText(){
		String str = null;
		if(oText != null){
			if(oText instanceof Exception){
				Exception exception = (Exception)oText;
				str = exception.toString();
				StackTraceElement[] stackTraceElements = exception.getStackTrace();
				if(stackTraceElements != null){
					for(int i = 0; i < stackTraceElements.length; i++){
						if(stackTraceElements[i] != null){
							str = str + "\n" + stackTraceElements[i].toString();
						}
					}
				}
			}else{
				str = String.valueOf(oText);
			}
		}
		return str;
	}

	@Override public String toString(){
		String s = this.getText();
		// With no text the result is the literal "null". Example: Class DatetimeUtil, tag
		// "getDateTimeZone" and text "x" give "DatetimeUtil/getDateTimeZone: x".
		if(s == null || s.isEmpty()){return "null";}
		String context;
		if(this.contextName != null && !this.contextName.isEmpty()){
			context = this.contextName;
		}else{
			context = "no-context";
		}
		if(this.tag != null && !this.tag.isEmpty()){
			context = context + "/" + this.tag;
		}else{
			context = context + "/no-tag";
		}
		s = context + ": " + s;
		return s;
	}

}
