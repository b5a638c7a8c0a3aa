/*
 * Gives access to MBeans on every MBean server in the JVM, with the platform server first and then
 * any others found through MBeanServerFactory. Listing queries each server and collects names.
 * Per-bean operations walk the servers in that order, treat InstanceNotFoundException as "try the
 * next one", and throw when no server has the bean. The server list is rebuilt on every call, so
 * nothing is held between calls.
 */
package net.renrivel.appserver.admin.jmx;

import java.lang.management.ManagementFactory;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.InstanceNotFoundException;
import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

public class MBeanContainerResource {

  /**
   * A null query is passed down, which queryNames treats as matching every registered name.
   */
  public Collection<MBeanName> getMBeans() throws Exception {
    List<MBeanServer> servers = getMBeanServers();
    Collection<MBeanName> list = new LinkedList<MBeanName>();
    for (MBeanServer server : servers) {
      addMBeans(server, list, null);
    }
    return list;
  }

  /**
   * The query must use ObjectName pattern syntax, such as "java.lang:type=*". A malformed pattern
   * throws from the first server and ends the listing.
   */
  public Collection<MBeanName> getMBeans(String query) throws Exception {
    List<MBeanServer> servers = getMBeanServers();
    Collection<MBeanName> list = new LinkedList<MBeanName>();
    for (MBeanServer server : servers) {
      addMBeans(server, list, query);
    }
    return list;
  }

  private List<MBeanServer> getMBeanServers() {
    List<MBeanServer> servers = new LinkedList<MBeanServer>();
    // The platform server goes first, so per-bean lookups prefer it when a name is registered on
    // more than one server.
    servers.add(ManagementFactory.getPlatformMBeanServer());
    // the platform server is among those found too; each server is listed once
    for (MBeanServer server : MBeanServerFactory.findMBeanServer(null)) {
      if (!servers.contains(server)) {
        servers.add(server);
      }
    }
    return servers;
  }

  private void addMBeans(MBeanServer server, Collection<MBeanName> beans, String query) throws Exception {
    Set<ObjectName> mbeans = new HashSet<ObjectName>();
    try {
      ObjectName queryName = query != null ? new ObjectName(query) : null;
      mbeans.addAll(server.queryNames(queryName, null));
      for (ObjectName oname : mbeans) {
        String name = oname.toString();
        // The id comes from the server's delegate bean, so every name from one server carries the
        // same id. If reading it fails, the trace is printed and the id stays null.
        String agentId = null;
        try {
          agentId = server.getAttribute(new ObjectName("JMImplementation:type=MBeanServerDelegate"),
              "MBeanServerId").toString();
        }
        catch (Exception e) {
          e.printStackTrace();
        }
        MBeanName resource = new MBeanName(name, agentId);
        beans.add(resource);
      }
    }
    catch (Exception e) {
      // a malformed query is the caller's error, not an empty list
      throw e;
    }
  }

  /**
   * The first server that knows the name wins. Any error other than the bean being absent, such as
   * a malformed name, is rethrown without trying later servers.
   */
  public MBeanInfoResource getMBeanInfo(String name) throws Exception {
    List<MBeanServer> servers = getMBeanServers();
    for (MBeanServer server : servers) {
      try {
        MBeanInfo info = server.getMBeanInfo(new ObjectName(name));
        return new MBeanInfoResource(name, info);
      }
      catch (InstanceNotFoundException e) {
        // not registered on this server, try the next one
      }
      catch (Exception e) {
        throw e;
      }
    }
    throw new NotFoundException();
  }

  public MBeanAttrs getAttributes(String name) throws Exception {
    // One entry is added per readable attribute. Write-only attributes are left out entirely.
    Map<String, Object> attrs = new HashMap<String, Object>();

    List<MBeanServer> servers = getMBeanServers();
    for (MBeanServer server : servers) {
      try {
        ObjectName objectName = new ObjectName(name);
        MBeanInfo info = server.getMBeanInfo(objectName);
        for (MBeanAttributeInfo attr : info.getAttributes()) {
          if (attr.isReadable()) {
            String attrName = attr.getName();
            Object value;
            try {
              value = server.getAttribute(objectName, attrName);
            }
            catch (Exception e) {
              // A failing getter does not abort the whole read. Its value becomes a string such as
              // "[error: msg]", so the caller still gets every other attribute.
              value = "[error: " + e.getMessage() + "]";
            }
            attrs.put(attrName, value);
          }
        }
        return new MBeanAttrs(name, attrs);
      }
      catch (InstanceNotFoundException e) {
        // not registered on this server, try the next one
      }
      catch (Exception e) {
        throw e;
      }
    }
    throw new NotFoundException();
  }

  public Object getAttribute(String name, String attrName) throws Exception {
    List<MBeanServer> servers = getMBeanServers();
    for (MBeanServer server : servers) {
      try {
        ObjectName objectName = new ObjectName(name);
        // This probes registration first, so an absent bean is skipped before any attribute is
        // read. A missing attribute then propagates as an error instead of moving on to the next
        // server.
        server.getMBeanInfo(objectName);
        Object value = server.getAttribute(objectName, attrName);
        return value;
      }
      catch (InstanceNotFoundException e) {
        // not registered on this server, try the next one
      }
      catch (Exception e) {
        throw e;
      }
    }
    throw new NotFoundException();
  }

  /**
   * Unlike its siblings, this throws InstanceNotFoundException rather than NotFoundException when
   * no server has the bean.
   */
  public MBeanServer getServerForMBean(String name) throws Exception {
    List<MBeanServer> servers = getMBeanServers();
    for (MBeanServer server : servers) {
      try {
        ObjectName objectName = new ObjectName(name);
        server.getMBeanInfo(objectName);
        return server;
      }
      catch (InstanceNotFoundException e) {
        // not registered on this server, try the next one
      }
      catch (Exception e) {
        throw e;
      }
    }
    throw new InstanceNotFoundException();
  }

  public void setAttributes(String name, MBeanAttrs attrs) throws Exception {
    List<MBeanServer> servers = getMBeanServers();
    for (MBeanServer server : servers) {
      try {
        ObjectName objectName = new ObjectName(name);
        AttributeList list = toAttributeList(attrs);
        // the server leaves out each attribute it could not set
        if (server.setAttributes(objectName, list).size() < list.size()) {
          // If three attributes are sent and only two come back, this throws. The two that were
          // set stay applied.
          throw new JMException("not all attributes were set: " + list);
        }
        return;
      }
      catch (InstanceNotFoundException e) {
        // not registered on this server, try the next one
      }
      catch (Exception e) {
        throw e;
      }
    }
    throw new NotFoundException();
  }

  /**
   * The operation's return value is discarded. The values and signature arrays from params must
   * line up one-to-one for the server to pick the right overload.
   */
  public void invoke(String name, String operation, MBeanParams params) throws Exception {
    List<MBeanServer> servers = getMBeanServers();
    for (MBeanServer server : servers) {
      try {
        ObjectName objectName = new ObjectName(name);
        server.invoke(objectName, operation, params.getValues(), params.getSignature());
        return;
      }
      catch (InstanceNotFoundException e) {
        // not registered on this server, try the next one
      }
      catch (Exception e) {
        throw e;
      }
    }
    throw new NotFoundException();
  }

  /**
   * Each map entry becomes one Attribute, so the list follows the map's iteration order.
   */
  private static AttributeList toAttributeList(MBeanAttrs attrs) {
    AttributeList list = new AttributeList();
    for (Map.Entry<String, Object> entry : attrs.getAttributes().entrySet()) {
      Attribute attr = new Attribute(entry.getKey(), entry.getValue());
      list.add(attr);
    }
    return list;
  }

}
