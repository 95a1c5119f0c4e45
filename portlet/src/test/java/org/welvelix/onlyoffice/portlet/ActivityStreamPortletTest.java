/*
 * Checks that ActivityStreamPortlet's view render sets the window title from the bundle's
 * javax.portlet.title entry and does nothing else with the response.
 */
package org.welvelix.onlyoffice.portlet;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.mockito.Mockito.when;

import java.util.ListResourceBundle;

import javax.portlet.PortletConfig;
import javax.portlet.PortletMode;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.WindowState;

import org.junit.Test;

public class ActivityStreamPortletTest {

  @Test
  public void theViewRendersNoMarkup() throws Exception {
    PortletConfig config = mock(PortletConfig.class);
    // The mock request's locale is null, so the bundle is stubbed for a null locale, which the
    // portlet's title lookup asks for.
    when(config.getResourceBundle(null)).thenReturn(new ListResourceBundle() {
      @Override
      protected Object[][] getContents() {
        return new Object[][] { { "javax.portlet.title", "Activity Stream" } };
      }
    });
    RenderRequest request = mock(RenderRequest.class);
    when(request.getPortletMode()).thenReturn(PortletMode.VIEW);
    when(request.getWindowState()).thenReturn(WindowState.NORMAL);
    RenderResponse response = mock(RenderResponse.class);
    ActivityStreamPortlet portlet = new ActivityStreamPortlet();
    portlet.init(config);

    portlet.render(request, response);

    // The title is all the portal gets: no writer or stream is asked for.
    verify(response).setTitle("Activity Stream");
    // Any writer, stream, content type or other response call after the title fails the test.
    verifyNoMoreInteractions(response);
  }
}
