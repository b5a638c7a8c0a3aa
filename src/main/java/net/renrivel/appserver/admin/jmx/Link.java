package net.renrivel.appserver.admin.jmx;

/**
 * A link to a resource of the JMX view, and how it relates to the one that names it.
 */
class Link {

  private final String url;
  private final String rel;

  Link(String url, String rel) {
    this.url = url;
    this.rel = rel;
  }

  public String getUrl() {
    return url;
  }

  public String getRel() {
    return rel;
  }

}
