/*
 * Contract for an object that supplies its own JSON text through toJSONString.
 */
package net.renrivel.appserver.json;

public interface JSONString {

	public String toJSONString();
}
