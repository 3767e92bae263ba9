/*
 * On mouse release, asks the desktop to open the default mail client with the contact address; the
 * two caught failures are only printed.
 */
package app;

import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

// oeffne mailclient mit der kontaktadresse
final class MailLinkListener extends MouseAdapter {
  MailLinkListener(HAM_convert converter) {
  }

  @Override
  public final void mouseReleased(MouseEvent e) {
    // Without desktop support the release does nothing and prints nothing.
    if (Desktop.isDesktopSupported()) {
      Desktop desktop = Desktop.getDesktop();
      try {
        desktop.mail(new URI("mailto:contact@mail.example"));
      } catch (IOException exc) {
        System.out.println("Error: no mail client detected");
      } catch (URISyntaxException exc) {
        System.out.println("Error: Bad adress");
      }
    }
  }
}
