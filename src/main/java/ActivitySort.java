/*
 * Shows a user's activities in a list, lets the user reorder them with Move Up and Move Down, and
 * sends the new order back to a server script. init reads the applet parameters, places the
 * components and calls dllcall(0), which reads one line per activity into two parallel lists:
 * names on screen, keys hidden. actionPerformed moves an entry and its key together. Ok sets
 * m_csKey and m_csOrder for each row before each dllcall(2), then dllcall(1) sends the browser to
 * another page. m_bError, set by dllcall, stops the save loop early.
 */
import java.awt.Button;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.List;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class ActivitySort extends BApplet implements ActionListener, MouseListener, FocusListener, KeyListener
{
	private static final long serialVersionUID = 6721253904578001639L;
	
  private String  m_csBackColor = "";
  private String  m_csUser 		= "";
  private String  m_csKey 		= "";
  private String  m_csOrder 	= "";
  
// HTML Form Buttons ...
  private   Button m_buttonMoveUp = new Button( "Move Up");
  private   Button m_buttonMoveDown = new Button( "Move Down");
  private   Button m_buttonOk = new Button( "    Ok    ");
  private   Button m_buttonCancel = new Button( "  Cancel  ");

// Activity names and their keys, kept at matching positions ...
  private List m_listIn = new List(20, false);
  private List m_listInKeys = new List(20, false);

  private Label m_labelHelp1 = new Label("");
  private Label m_labelHelp2 = new Label("");
  private Label m_labelHelp3 = new Label("");
  
  private boolean m_bError = false;

  //
  // KeyListener interface op's
  //
  public void keyPressed	       ( KeyEvent evt     )   {}
  public void keyReleased	      ( KeyEvent evt     )   {}
  public void keyTyped	          ( KeyEvent evt     )   {}
  
  //
  // FocusListener interface op's ...
  //
  public void focusGained        ( FocusEvent evt ) {}
  public void focusLost          ( FocusEvent evt ) {}

  //
  // MouseListener interface implementation op's ...
  //
  public void mousePressed       (MouseEvent e    ) {}
  public void mouseReleased      (MouseEvent e    ) {}
  public void mouseEntered       (MouseEvent e    ) {}
  public void mouseExited        (MouseEvent e    ) {}
  public void mouseClicked       (MouseEvent e    ) {}

//
// Java Paint call-back
//
public void paint( Graphics g )
{
  super.paint( g );
  
  g.setColor(Color.black);
  
  Rectangle r = getBounds();
  // The border is drawn one pixel inside the bounds, so its right and bottom edges stay within the
  // visible area.
  g.drawRect(r.x+1,r.y+1,r.width-2,r.height-2);

  r.x -= 5; r.y -= 1; 

  if (m_csBackColor != null)
     g.setColor( stringToColor(m_csBackColor) );
  else
  	 g.setColor( stringToColor( "FFFFFF" ));
}

/**
 *  Called when the applet is to initialize itself. 
 */
public void init()
{
	int offset = 0;

	// With no layout manager, each component is placed only by the bounds it is given, so the
	// coordinates below fix the whole screen layout.
	setLayout(null);

	// getParameter returns null for an absent parameter, which is why the background colour is
	// null-checked below.
	m_csBackColor		= getParameter("background");
  m_csUser        = getParameter("user");  

  super.init();
  
// The background color ...
	if (m_csBackColor != null)
		setBackground( stringToColor(m_csBackColor) );
	else
		setBackground( stringToColor( "FFFFFF" ));

   addObject( m_listIn,          12, 10, 297, 193);	

   addObject( m_buttonMoveUp, 52+offset,210, 100, 20);
   addObject( m_buttonMoveDown, 162+offset,210, 100, 20);
   addObject( m_buttonOk, 52+offset,235, 100, 20);
   addObject( m_buttonCancel, 162+offset,235, 100, 20);
   
   addObject( m_labelHelp1,       2+offset,260, 300, 16);
   addObject( m_labelHelp2,       2+offset,276, 300, 16);
   addObject( m_labelHelp3,       2+offset,292, 300, 16);

   m_labelHelp1.setAlignment( Label.CENTER);   
   m_labelHelp2.setAlignment( Label.CENTER);   
   m_labelHelp3.setAlignment( Label.CENTER);   
  
   m_labelHelp1.setText("The Activities will display in the order listed");
   m_labelHelp2.setText("above.  Use the Move Up and Move Down");
   m_labelHelp3.setText("buttons to change the order.  Click Ok to Save.");

// The List's listeners ...
  m_listIn.addActionListener(this);
  m_listIn.addMouseListener(this);
  m_listIn.addKeyListener(this);
  m_listIn.addFocusListener(this);

  m_buttonMoveUp.addActionListener(this);
  m_buttonMoveDown.addActionListener(this);
  
  m_buttonOk.addActionListener(this);
  m_buttonCancel.addActionListener(this);

	// The activity list is filled before the user can interact with it; the returned status is
	// ignored here.
	dllcall( 0, "");
}

public String dllcall( int request, String source )
{
	String                sCodeBase   = getCodeBase().toString();
  String			url 						= "";
	String 				sRet 						= "";
	String 				sLine 					= "";
	String				tempcmd					= "";

	URL           urlptr					= null;
	URLConnection urlconn  				= null;
	BufferedReader bufferedReader 	= null;
  
  String				temp						= "";

	int						iPosA						= 0;

	switch( request )
  {
	case 0:       			// Get Activites ...
		url = sCodeBase + "../../scripts/mill/millevt.dll?GetActivities?User=" + m_csUser;
		break;

	case 1:			// Cancel ...
		url = sCodeBase + "../../scripts/mill/millevt.dll?PageThree?phLogin=" + m_csUser + "&phArg=52&phErr=";
		break;

  case 2:  		// Update the Sort order in Table ...
    url = sCodeBase + "../../scripts/mill/millevt.dll?SetActivitySortOrder?User=" + m_csUser + "&Key=" + m_csKey + "&Order=" + m_csOrder;
    break;
    
	// An unknown request leaves url empty, so new URL("") throws MalformedURLException and the
	// call returns "error".
	default:
		break;
	}
	
	// tempcmd keeps the requested URL so every error message below can show what was asked for.
	tempcmd = url;			// For error's ...
	
	// Process URL ...
	try				{ 	urlptr = new URL(url); 						}
	catch ( MalformedURLException e ) { show_message( "URL Error: " + tempcmd + e ); 	System.out.println("Error -- URL: " + tempcmd + e ); return "error"; }

	try				{ 	urlconn = urlptr.openConnection(); 			} 
	catch ( IOException e ) 	{ 	show_message("Connection Error: " + tempcmd + e );  System.out.println("Error -- openconnection: " + tempcmd + e ); return "error"; }
	// Turning off caching makes each reorder request reach the server instead of reusing an
	// earlier response.
	urlconn.setUseCaches(false);

  // Cancel does not read a reply; it only sends the browser to the URL in the current frame.
  if ( request == 1 )      
  {
  	getAppletContext().showDocument( urlptr, "_self");  
  	return "";
  }
      
	try 			{  bufferedReader = new BufferedReader(new InputStreamReader(urlconn.getInputStream())); } 
	catch (IOException e ) 		{  show_message("Stream Error: " + tempcmd + e ); System.out.println("Error -- datainputstream: " + tempcmd + e ); return "error"; }
	

	// Enumerate through returned data ...

	try
  {
    do
		{ 
      try 					{	sLine = bufferedReader.readLine();	}
			catch					( IOException e ) { 	show_message("readline Error: " + tempcmd + e ); System.out.println("Error -- readline: " + tempcmd + e );  	return "error";	}

      // A null line means the reply is finished, which is what ends the do-while loop.
      if (sLine == null)		{	break;								}
      
      temp = "";
      // Only lines of five or more characters get a prefix, so a shorter line cannot match
      // "Error". An empty line makes charAt(0) below throw, and the outer catch turns that into
      // "error".
      String sErrorTest = "";
      // Error trapping block: Check we got back a valid return string!
      if ( sLine.length() > 4 )
        sErrorTest = sLine.substring( 0, 5);
      else
        sErrorTest = temp;
                 
      // Process Error in returned data ...
			if  ( (( sLine.charAt( 0 ) == '*' ) && ( request != 19) && (request != 17) && ( request != 23 )) ||
						( ( ( sErrorTest.length() > 4 ) && ( sErrorTest.compareTo("Error") == 0 )) ) )
			{
        // A "drop table" source on request 10 is not treated as an error ...
				if ( ( request != 10 ) || ( source.indexOf("drop table") == -1 ) ) 
				{
					show_message( sLine ); 
					System.out.println("Error running: " + request + "==" + tempcmd ); 
					System.out.println("Error -- ODBC error: " + tempcmd + sLine ); 
					// The flag stays set after this call returns, so the save loop in
					// actionPerformed stops sending rows.
					m_bError  = true;
					return "error"; 
				}
			}
			   
			switch ( request )
			{        
      case 2:
        // A sort-order update only needs its first reply line to pass the error test; any further
        // lines are left unread.
        return "done";

        case 0:
        default:
          // Each line is "name<TAB>key"; the last character is dropped from the key. A line
          // without a tab gets an empty key, so names and keys stay at matching positions.
          iPosA = sLine.indexOf("\t");
          // Example: "Lunch\tK12x" gives name "Lunch" and key "K12". Example: "Lunch" has no tab,
          // so iPosA becomes 4, the name is "Lunc" and the key is empty.
          if (iPosA == -1)	{ iPosA = sLine.length() - 1; m_listInKeys.add(""); }
          else
          { m_listInKeys.add( sLine.substring(iPosA+1,sLine.length()-1));
          } 

          m_listIn.add(sLine.substring(0,iPosA)); 
          break;
			}        
		} while ( sLine != null );
    } catch ( Exception e ) { System.out.println("dllcall do while exception: " + e ); return "error"; }
    finally { try { bufferedReader.close(); } catch ( IOException e ) {} }
    
    // A fully read list reply ends here and returns the empty sRet, which callers treat
    // differently from "error" and "done".
    return sRet;
}

public void show_message( String msg )
{
	getAppletContext().showStatus( msg ); 
}

//
// ActionListener interface implementation op's ...
//
public void actionPerformed( ActionEvent e )
{
	String        cmd;
  // Commands are matched by substring, so padded labels such as "    Ok    " still match "Ok".
  cmd = e.getActionCommand();
  
  boolean         bDirection = false; // Down if true ...
  
  if (cmd.indexOf("Move") > -1 )
  { // Which button?
  	int iPos = m_listIn.getSelectedIndex();
  	int iOldPos = iPos;
  	if (cmd.indexOf("Down") > -1 )
  	  bDirection = true;

  	if (iPos == -1 ) // Nothing selected yet 
  	{
  		if ( bDirection )
  		  iPos = 0;
  		else 	
  			iPos = m_listIn.getItemCount()-1;
  		iOldPos = iPos; // The picked row is the row taken, so it is selected and stays in place.
  	}
  	else if ( bDirection )
  	{
  		// Moving down wraps around. With 3 rows and row 2 selected, iPos becomes 0, and the item
  		// is removed from row 2 and inserted at the top.
  		if ( (iPos+1) < m_listIn.getItemCount() )
  		  iPos += 1;
  		else
  		  iPos = 0;
  	}
  	else // Move Up?
  	{
  		// Moving up from row 0 gives count-1. After the removal the list is one shorter, so
  		// inserting at count-1 appends the item at the end.
  		if ( iPos > 0 )
  		  iPos -= 1;
  		else
  			iPos = m_listIn.getItemCount()-1;
  	}
  	
  	String csT = m_listIn.getItem(iOldPos);
  	String csTK = m_listInKeys.getItem(iOldPos);
  	
  	// Both lists are changed by the same remove and insert, so each name keeps the same index as
  	// its key.
  	m_listIn.remove(iOldPos);
  	m_listInKeys.remove(iOldPos);
  	
  	m_listIn.add(csT,iPos);
  	m_listInKeys.add(csTK,iPos);
  	
  	// The selection follows the moved item, so repeated clicks keep moving the same activity.
  	m_listIn.select(iPos);
  }
  	
	if (cmd.indexOf("Cancel") > -1 )
	{
		dllcall(1,"");
		return;
	}
	if (cmd.indexOf("Ok") > -1 )
	{
	  // Each row sends its key with its zero-based position as the order. dllcall(2) reads m_csKey
	  // and m_csOrder, so both must be set before each call.
	  for (int iCnt = 0;iCnt < m_listIn.getItemCount() && !m_bError;iCnt++)
	  {
	  	m_csKey = m_listInKeys.getItem(iCnt);
	  	m_csOrder = Integer.toString(iCnt);
	  	dllcall(2,"");
	  }
		// Navigation away happens whether or not the loop stopped early on an error.
		dllcall(1,"");
		return;
	}
}
}
