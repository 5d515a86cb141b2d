// Stand-in for the host server's page API (not to be had here); implemented over JCR in the stand-in host.
package com.day.cq.wcm.api;

import org.apache.sling.api.adapter.Adaptable;

/**
 * A page template: a cq:Template node; adapts to its Resource.
 */
public interface Template extends Adaptable {

	String getPath();

	String getTitle();

	String getDescription();
}
