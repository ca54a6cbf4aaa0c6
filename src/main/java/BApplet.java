import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;

public class BApplet extends Applet
{
	private static final long serialVersionUID = 1L;

//
// Adds a control to the applet at the given pixel bounds.
//
public void addObject( Component c, int x, int y, int w, int h )
{
  add( c );
  c.setBounds( x, y, w, h );
}

//
// The colour of a hex RRGGBB string such as "FFFFFF".
//
public Color stringToColor( String csColor )
{
  return new Color( Integer.parseInt( csColor, 16 ) );
}
}
