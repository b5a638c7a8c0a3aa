/*
 * Builds JSON into an in-memory string and hands back that text only once the inherited writer
 * reaches mode 'd', otherwise null.
 */
package net.renrivel.appserver.json;

import java.io.StringWriter;

import org.json.JSONWriter;

public class JSONStringer extends JSONWriter {
	
	public JSONStringer() {
		super(new StringWriter());
	}
	
	public String toString() {
		return this.mode == 'd' ? 
			 	 this.writer.toString() : null;
	}
}
