/*
 * Gathers ThreadData entries for XStream to write under a ThreadsResult root.
 */
package net.renrivel.appserver.admin;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("ThreadsResult")
class ThreadsResult {
  /**
   * The list is implicit, so each entry appears directly under the root as a thread element, with
   * no wrapping list element.
   */
  @XStreamImplicit(itemFieldName="thread")
  private List<ThreadData> threads;
  
  public ThreadsResult() 
  {
    threads = new ArrayList<ThreadData>();
  }
  
  public void add(ThreadData thread) 
  {
    threads.add(thread);
  }
}
