/*
 * A plain pair of caller and result that HandlerMessenger puts in Message.obj.
 */
package com.alnenor.droid.data;

public class HandlerResult {
	public Object caller;
	public Object result;

	public static HandlerResult make(Object caller, Object result) {
		HandlerResult res = new HandlerResult();
		res.caller = caller;
		res.result = result;
		return res;
	}
}
