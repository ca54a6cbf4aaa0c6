/*
 * Tests an ActivitySort applet against a MillEvt web server that is started on a free loopback
 * port before each test and stopped after it. start builds the page's host as a dynamic proxy,
 * hands it to the applet as its stub and calls init. The proxy records the last status and
 * document calls in fields for the tests to check. Tests press the applet's buttons by component
 * index and read its List. A fresh applet started in the same test reads the orders the server now
 * holds, because the server's state lives until stopSite.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Button;
import java.awt.Color;
import java.awt.List;
import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Plays the applet host's part against the site's stand-in, stubs/MillEvt.java.
public class ActivitySortTest
{
  /**
   * These are indices of the applet's components, with the List at index 0 (see list). They hold
   * only while the applet adds its controls in this order.
   */
  private static final int UP = 1, DOWN = 2, OK = 3, CANCEL = 4;
  /**
   * This is alice's order as the server first returns it, which is the order of her lines in
   * stubs/activities.txt.
   */
  private static final String[] ALICE = { "Morning Walk", "Book Club", "Chess", "Painting Class", "Choir Practice" };

  private MillEvt m_mill;
  private int m_iPort;
  /**
   * The proxy writes the last showStatus and showDocument arguments here. They stay null until
   * then and are not cleared between starts within a test.
   */
  private String m_csStatus, m_csDocument;

  @Before
  public void startSite() throws Exception
  {
    // Port 0 lets the system pick a free port, so the test does not clash with a server already
    // running on 8080. The port is read back on the next line.
    m_mill = new MillEvt( 0 );
    m_iPort = m_mill.m_server.getAddress().getPort();
  }

  @After
  public void stopSite()
  {
    m_mill.m_server.stop( 0 );
  }

  // The host: an AppletStub with the page's params that is also the AppletContext.
  private ActivitySort start( String user, String background )
  {
    Object host = Proxy.newProxyInstance( getClass().getClassLoader(),
      new Class<?>[] { AppletStub.class, AppletContext.class }, ( proxy, m, a ) -> {
        switch (m.getName())
        {
        // The code base ends in /applet/sort/, so the applet's ../../scripts/ requests arrive with
        // that raw path, as pageThree shows.
        case "getCodeBase": return new URL( "http://localhost:" + m_iPort + "/applet/sort/" );
        case "getParameter": return a[0].equals( "user" ) ? user : a[0].equals( "background" ) ? background : null;
        case "getAppletContext": return proxy;
        case "isActive": return true;
        case "showStatus": m_csStatus = (String) a[0]; return null;
        case "showDocument": m_csDocument = a[0] + " " + a[1]; return null;
        default: return null;
        }
      } );
    ActivitySort applet = new ActivitySort();
    applet.setStub( (AppletStub) host );
    applet.init();
    return applet;
  }

  private static List list( ActivitySort applet )
  {
    return (List) applet.getComponent( 0 );
  }

  // Presses one of the applet's own buttons, so that its listener wiring runs.
  private static void press( ActivitySort applet, int iButton )
  {
    Button b = (Button) applet.getComponent( iButton );
    b.dispatchEvent( new ActionEvent( b, ActionEvent.ACTION_PERFORMED, b.getActionCommand() ) );
  }

  private String pageThree()
  {
    return "http://localhost:" + m_iPort + "/applet/sort/../../scripts/mill/millevt.dll?PageThree?phLogin=alice&phArg=52&phErr= _self";
  }

  @Test
  public void startLoadsTheUsersActivities()
  {
    ActivitySort applet = start( "alice", "FFFFCC" );
    assertArrayEquals( ALICE, list( applet ).getItems() );
    assertEquals( new Color( 0xFFFFCC ), applet.getBackground() );

    applet = start( "nobody", null );
    assertEquals( 0, list( applet ).getItemCount() );
    assertEquals( "Error: unknown user nobody", m_csStatus );
    assertEquals( Color.WHITE, applet.getBackground() );

    // The site's reply is read, not an earlier one from the host's response cache.
    ResponseCache.setDefault( new ResponseCache() {
      public CacheResponse get( URI uri, String method, Map<String, java.util.List<String>> headers )
      {
        return new CacheResponse() {
          public Map<String, java.util.List<String>> getHeaders() { return Map.of(); }
          public InputStream getBody() { return new ByteArrayInputStream( "Stale\t1\t\n".getBytes() ); }
        };
      }
      public CacheRequest put( URI uri, URLConnection conn ) { return null; }
    } );
    try { assertArrayEquals( ALICE, list( start( "alice", null ) ).getItems() ); }
    finally { ResponseCache.setDefault( null ); }

    // A line without a tab is paired with an empty key, so the names after it keep their own keys.
    ArrayList<String> sent = new ArrayList<>();
    // This prefix is longer than MillEvt's "/", so requests whose raw path still holds ../ reach
    // this handler. It stays registered until the server stops.
    m_mill.m_server.createContext( "/applet/sort/../../scripts/", ex -> {
      sent.add( ex.getRequestURI().getRawQuery() );
      // The applet drops each line's last character, so "Notes" shows as "Note". With OK, sent
      // holds the GetActivities query and then one query per row in list order. sent[3] is
      // therefore Choir's third row: key 105 and Order=2.
      MillEvt.reply( ex, 200, "text/plain", (sent.size() == 1 ? "Chess\t103\t\nNotes\nChoir\t105\t\n" : "OK\n").getBytes() );
    } );
    applet = start( "alice", null );
    assertArrayEquals( new String[] { "Chess", "Note", "Choir" }, list( applet ).getItems() );
    press( applet, OK );
    assertEquals( "SetActivitySortOrder?User=alice&Key=105&Order=2", sent.get( 3 ) );
  }

  @Test
  public void moveUpAndDownWrapAtTheEnds()
  {
    ActivitySort applet = start( "alice", null );
    List list = list( applet );
    // With nothing selected, Down takes the first row and Up the last, and no row moves.
    press( applet, DOWN );
    assertEquals( 0, list.getSelectedIndex() );
    // Deselecting is needed so that Up also starts with nothing selected.
    list.deselect( 0 );
    press( applet, UP );
    assertEquals( 4, list.getSelectedIndex() );
    assertArrayEquals( ALICE, list.getItems() );

    list.select( 2 );
    press( applet, DOWN );
    assertArrayEquals( new String[] { "Morning Walk", "Book Club", "Painting Class", "Chess", "Choir Practice" }, list.getItems() );
    press( applet, UP );
    assertArrayEquals( ALICE, list.getItems() );
    assertEquals( 2, list.getSelectedIndex() );

    // Down on the last row is a rotation, not a swap: Choir Practice goes to the top and the
    // others shift down one. Up on the top row reverses it.
    list.select( 4 );
    press( applet, DOWN );
    assertArrayEquals( new String[] { "Choir Practice", "Morning Walk", "Book Club", "Chess", "Painting Class" }, list.getItems() );
    assertEquals( 0, list.getSelectedIndex() );
    press( applet, UP );
    assertArrayEquals( ALICE, list.getItems() );
    assertEquals( 4, list.getSelectedIndex() );
  }

  @Test
  public void okSavesEachRowsPlaceThenLeaves()
  {
    ActivitySort applet = start( "alice", null );
    list( applet ).select( 1 );
    press( applet, UP );
    press( applet, OK );
    assertEquals( pageThree(), m_csDocument );
    String[] saved = { "Book Club", "Morning Walk", "Chess", "Painting Class", "Choir Practice" };
    assertArrayEquals( saved, list( start( "alice", null ) ).getItems() );

    // A reply flagged as an error stops the saving: Morning Walk, the first row sent, is gone.
    applet = start( "alice", null );
    list( applet ).select( 0 );
    press( applet, UP );
    // After the save above, Book Club is row 0. Up wraps it to the end, so Morning Walk (key 101)
    // becomes row 0 and is sent first. No order changes on the server, so the rest keep their
    // saved places.
    m_mill.m_activities.get( "alice" ).removeIf( a -> a.m_csKey.equals( "101" ) );
    press( applet, OK );
    assertEquals( "Error: unknown key 101", m_csStatus );
    String[] unsent = { "Book Club", "Chess", "Painting Class", "Choir Practice" };
    assertArrayEquals( unsent, list( start( "alice", null ) ).getItems() );
  }

  @Test
  public void cancelLeavesWithoutSaving()
  {
    ActivitySort applet = start( "alice", null );
    list( applet ).select( 0 );
    press( applet, DOWN );
    press( applet, CANCEL );
    assertEquals( pageThree(), m_csDocument );
    assertArrayEquals( ALICE, list( start( "alice", null ) ).getItems() );
  }
}
