// Stand-in for the applet's site and its scripts/mill/millevt.dll, which can't be had here: a small
// web server that keeps each user's activities in memory, loaded at start from stubs/activities.txt
// (a line "user<TAB>key<TAB>name" each; the file's order is the first sort order), and serves the
// applet's page from stubs/ and its jar from target/. Start it from the project root with
// "java stubs/MillEvt.java [port]" (8080 when no port is given); it listens on localhost only.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MillEvt implements HttpHandler
{
  // An activity's key, name and sort order.
  static class Activity
  {
    String m_csKey, m_csName;
    int m_iOrder;
  }

  // Each user's activities, in the file's order.
  final Map<String, List<Activity>> m_activities = new LinkedHashMap<>();
  final HttpServer m_server;

  public MillEvt( int port ) throws IOException
  {
    for (String line : Files.readAllLines( Path.of( "stubs/activities.txt" ) ))
    {
      String[] f = line.split( "\t" );
      Activity a = new Activity();
      a.m_csKey = f[1];
      a.m_csName = f[2];
      List<Activity> list = m_activities.computeIfAbsent( f[0], u -> new ArrayList<>() );
      a.m_iOrder = list.size();
      list.add( a );
    }
    m_server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), port ), 0 );
    m_server.createContext( "/", this );
    m_server.start();
  }

  public static void main( String[] args ) throws IOException
  {
    MillEvt mill = new MillEvt( args.length > 0 ? Integer.parseInt( args[0] ) : 8080 );
    System.out.println( "MillEvt listening on http://localhost:" + mill.m_server.getAddress().getPort() + "/" );
  }

  public synchronized void handle( HttpExchange ex ) throws IOException
  {
    // The applet asks for <code base>../../scripts/mill/millevt.dll, so the path is normalised here.
    String path = ex.getRequestURI().normalize().getRawPath();
    String query = ex.getRequestURI().getRawQuery();
    if (path.equals( "/applet/sort/activitysort.jnlp" ))
      reply( ex, 200, "application/x-java-jnlp-file", Files.readAllBytes( Path.of( "stubs/activitysort.jnlp" ) ) );
    else if (path.equals( "/applet/sort/activitysort.jar" ))
      reply( ex, 200, "application/java-archive", Files.readAllBytes( Path.of( "target/activitysort.jar" ) ) );
    else if (path.equals( "/scripts/mill/millevt.dll" ) && query != null)
      reply( ex, 200, query.startsWith( "PageThree?" ) ? "text/html" : "text/plain",
             dll( query ).getBytes( StandardCharsets.UTF_8 ) );
    else
      reply( ex, 404, "text/plain", "Not found\n".getBytes( StandardCharsets.UTF_8 ) );
  }

  // Answers "<Request>?<Name>=<value>&...".
  String dll( String query )
  {
    int iPos = query.indexOf( '?' );
    String request = iPos == -1 ? query : query.substring( 0, iPos );
    Map<String, String> args = new HashMap<>();
    for (String pair : query.substring( iPos + 1 ).split( "&" ))
    {
      int iEq = pair.indexOf( '=' );
      if (iEq > 0)
        args.put( pair.substring( 0, iEq ), URLDecoder.decode( pair.substring( iEq + 1 ), StandardCharsets.UTF_8 ) );
    }
    String user = request.equals( "PageThree" ) ? args.get( "phLogin" ) : args.get( "User" );
    List<Activity> list = m_activities.get( user );
    if (list == null)
      return "Error: unknown user " + user + "\n";
    list.sort( Comparator.comparingInt( a -> a.m_iOrder ) );

    StringBuilder sb = new StringBuilder();
    switch (request)
    {
    case "GetActivities":
      // The applet drops each line's last character, the row's closing tab.
      for (Activity a : list)
        sb.append( a.m_csName ).append( '\t' ).append( a.m_csKey ).append( "\t\n" );
      return sb.toString();

    case "SetActivitySortOrder":
      int iOrder;
      try { iOrder = Integer.parseInt( args.get( "Order" ) ); }
      catch (NumberFormatException e) { return "Error: order is not a number\n"; }
      for (Activity a : list)
        if (a.m_csKey.equals( args.get( "Key" ) ))
        {
          a.m_iOrder = iOrder;
          return "OK\n";
        }
      return "Error: unknown key " + args.get( "Key" ) + "\n";

    case "PageThree":
      sb.append( "<html><body><h1>Activities of " ).append( user ).append( "</h1><ol>\n" );
      for (Activity a : list)
        sb.append( "<li>" ).append( a.m_csName ).append( "</li>\n" );
      return sb.append( "</ol></body></html>\n" ).toString();

    default:
      return "Error: unknown request " + request + "\n";
    }
  }

  static void reply( HttpExchange ex, int status, String type, byte[] body ) throws IOException
  {
    ex.getResponseHeaders().set( "Content-Type", type );
    ex.sendResponseHeaders( status, body.length );
    try (OutputStream os = ex.getResponseBody()) { os.write( body ); }
  }
}
