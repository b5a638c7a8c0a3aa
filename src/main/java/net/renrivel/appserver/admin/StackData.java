/*
 * One stack frame of a thread dump, written by XStream as a frame element whose children are the
 * four public fields.
 */
package net.renrivel.appserver.admin;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("frame")
class StackData 
{
  public String className;
  public String methodName;
  public String fileName;
  public int lineNumber;
  
  StackData(String className, String methodName, String fileName, int lineNumber) 
  {
    this.className = className;
    this.methodName = methodName;
    this.fileName = fileName;
    this.lineNumber = lineNumber;
  }
}
