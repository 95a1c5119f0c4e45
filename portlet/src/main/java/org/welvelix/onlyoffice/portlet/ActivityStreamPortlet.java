package org.welvelix.onlyoffice.portlet;

import javax.portlet.GenericPortlet;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

/**
 * Activity stream portlet of the onlyoffice package.
 */
public class ActivityStreamPortlet extends GenericPortlet {

  /**
   * {@inheritDoc}
   */
  @Override
  protected void doView(RenderRequest request, RenderResponse response) {
    // Renders no markup.
  }
  
}
