/*
 * Holds one thread's name, state and stack frames in the order they were added, and XStream writes
 * it as a thread element.
 */
package net.renrivel.appserver.admin;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("thread")
class ThreadData 
{
  public String name;
  public String state;
  
  private List<StackData> stack; 
  
  ThreadData(String name, String state) 
  {
    this.name = name;
    this.state = state;
    
    // The frame list starts empty so that addStack can be called at once.
    stack = new ArrayList<StackData>();
  }
  
  public void addStack(StackData stackData) 
  {
    stack.add(stackData);
  }
}
