/*
 * Builds an About dialog that shows the program name, an icon and a styled text block of version
 * and runtime details. The constructor builds the components in initComponents and fills the text
 * pane through insertSystemInfo. Only then does it pack, center and fix the window size, so the
 * final layout includes the inserted text. insertSystemInfo reads JVM and OS system properties,
 * the EasyProgrammerLib state and the JSSC library versions, appending each as a bold label and a
 * plain value. The Schliessen button and the window frame both dispose the dialog.
 */
package at.daltavan.sx.EasyProgrammer.gui;

import at.daltavan.sx.EasyProgrammer.libs.EasyProgrammerLib;
import at.daltavan.sx.EasyProgrammer.logging.Logger;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import jssc.SerialNativeInterface;

/**
 * Dieser Dialog dient der Anzeige von Infos über die Anwendung.
 *
 */
@SuppressWarnings("serial")
public final class DialogAbout extends JDialog
{

    public static final String version = "2.26 (25.8.2016)";
    public static final String source = "https://www.code-host.example/svn/easyprogrammer/?p=26";
    /**
     * Used only to record failures while querying the JSSC versions.
     */
    private static final Logger LOG = Logger.getLogger(DialogAbout.class.getName());
    private JButton butSchliessen;
    private JPanel jPanel1;
    private JScrollPane jScrollPane;
    private JLabel jlaCopyright;
    private JLabel jlaIcon;
    private JLabel jlaName;
    private JPanel jpanCenterNorth;
    private JPanel panCenter;
    private JPanel panSouth;
    private JTextPane textPane;

    /**
     * Erzeugt ein neues Objekt dieser Klasse.
     *
     * @param parent Elternframe
     * @param modal  modal ja/nein
     */
    public DialogAbout( Frame parent, boolean modal )
    {
        // initComponents must run first because insertSystemInfo writes into the textPane it
        // creates. pack follows the text insertion so the size fits the filled pane, and centering
        // comes after pack so it uses the final size.
        super( parent, modal );
        initComponents();
        insertSystemInfo();
        pack();
        setLocationRelativeTo( parent );
        setResizable( false );
    }

    public void insertSystemInfo()
    {

        // Every insert below passes doc.getLength() as its offset, so each piece is appended after
        // the previous one and the text appears in call order.
        StyledDocument doc = textPane.getStyledDocument();

        // Two styles are registered on the pane, bold for labels and plain for values; they share
        // family and size, so only the weight differs.
        Style styleBold = textPane.addStyle( "Arial 12 Bold", null );
        StyleConstants.setBold( styleBold, true );
        StyleConstants.setFontFamily( styleBold, "Arial" );
        StyleConstants.setFontSize( styleBold, 12 );

        Style styleNormal = textPane.addStyle( "Arial 12 Normal", null );
        StyleConstants.setFontFamily( styleNormal, "Arial" );
        StyleConstants.setFontSize( styleNormal, 12 );

        try
        {
            doc.insertString( doc.getLength(), "Produkt Version: ", styleBold );
            doc.insertString( doc.getLength(), version + "\n", styleNormal );
            doc.insertString( doc.getLength(), "Source: ", styleBold );
            doc.insertString( doc.getLength(), source + "\n", styleNormal );
            doc.insertString( doc.getLength(), "Java: ", styleBold );
            // Where a property is missing, the string concatenations on these lines render it as
            // the text null.
            doc.insertString( doc.getLength(), System.getProperty( "java.runtime.version" ), styleNormal );
            doc.insertString( doc.getLength(), "; " + System.getProperty( "java.vm.name" ), styleNormal );
            doc.insertString( doc.getLength(), System.getProperty( "java.vm.version" ) + "\n", styleNormal );
            doc.insertString( doc.getLength(), "System: ", styleBold );
            doc.insertString( doc.getLength(), System.getProperty( "os.name" ), styleNormal );
            doc.insertString( doc.getLength(), "  Version " + System.getProperty( "os.version" ), styleNormal );
            doc.insertString( doc.getLength(), "  running on " + System.getProperty( "os.arch" ), styleNormal );
            doc.insertString( doc.getLength(), "; " + System.getProperty( "sun.jnu.encoding" ), styleNormal );
            doc.insertString( doc.getLength(), "; " + System.getProperty( "user.language" ), styleNormal );
            doc.insertString( doc.getLength(), "_" + System.getProperty( "user.country" ), styleNormal );
            // Labels from here on start with a newline because the preceding values end without a
            // line break.
            doc.insertString( doc.getLength(), "\nBenutzer: ", styleBold );
            doc.insertString( doc.getLength(), System.getProperty( "user.name" ), styleNormal );
            doc.insertString( doc.getLength(), "\nBenutzerverzeichnis: ", styleBold );
            doc.insertString( doc.getLength(), System.getProperty( "user.home" ), styleNormal );
            doc.insertString( doc.getLength(), "\nArbeitsverzeichnis: ", styleBold );
            doc.insertString( doc.getLength(), System.getProperty( "user.dir" ), styleNormal );
            doc.insertString( doc.getLength(), "\nExterne Klassen in: ", styleBold );
            doc.insertString( doc.getLength(), System.getProperty( "java.ext.dirs" ), styleNormal );

            doc.insertString( doc.getLength(), "\nEasyProgrammerLib: ", styleBold );
            // getLibFile and getLibraryVersion are reached only when isLibAvailable reports true;
            // otherwise a fixed text is written.
            if( !EasyProgrammerLib.isLibAvailable() )
                doc.insertString( doc.getLength(), "not available", styleNormal );
            else
            {
                File libFile = EasyProgrammerLib.getLibFile();
                doc.insertString( doc.getLength(), EasyProgrammerLib.getLibraryVersion() + " (" + libFile.getName() + ")", styleNormal );
            }
            // This local shadows the static version field until the end of the try block; the
            // product version line above still printed the field.
            String version = "n/a";
            // Each JSSC query has its own try block, so a failure in one logs a warning, keeps n/a
            // and still lets the remaining lines be written.
            try
            {
                version = SerialNativeInterface.getNativeLibraryVersion();
            } catch( Exception ex )
            {
                LOG.warning( ex );
            }
            doc.insertString( doc.getLength(), "\nJSSC Native: ", styleBold );
            doc.insertString( doc.getLength(), version, styleNormal );
            // Reset before the second query so that a failure there shows n/a rather than the
            // native version read above.
            version = "n/a";
            try
            {
                version = SerialNativeInterface.getLibraryVersion();
            } catch( Exception ex )
            {
                LOG.warning( ex );
            }
            doc.insertString( doc.getLength(), "\nJSSC: ", styleBold );
            doc.insertString( doc.getLength(), version, styleNormal );
        } catch( BadLocationException ble )
        {
            // Text inserted before the failing call stays in the pane, and the dialog still opens.
            System.err.println( "Couldn't insert initial text into text pane." );
        }
    }

    public void showSysPropListGUI()
    {
    }

    @SuppressWarnings( "unchecked" )
    private void initComponents()
    {

        panCenter = new JPanel();
        jpanCenterNorth = new JPanel();
        jPanel1 = new JPanel();
        jlaName = new JLabel();
        jlaCopyright = new JLabel();
        jlaIcon = new JLabel();
        jScrollPane = new JScrollPane();
        textPane = new JTextPane();
        panSouth = new JPanel();
        butSchliessen = new JButton();

        // Closing from the window frame disposes the dialog, just as the Schliessen button does
        // through onButtonSchliessen.
        setDefaultCloseOperation( WindowConstants.DISPOSE_ON_CLOSE );
        setTitle( "\u00dcber..." );
        setMinimumSize( new java.awt.Dimension( 620, 140 ) );
        setName( "AboutDialog" ); // NOI18N

        panCenter.setLayout( new java.awt.BorderLayout() );

        jpanCenterNorth.setBorder( javax.swing.BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );

        jPanel1.setBorder( javax.swing.BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
        jPanel1.setLayout( new java.awt.GridLayout( 2, 0 ) );

        jlaName.setFont( new java.awt.Font( "Arial", 1, 24 ) ); // NOI18N
        jlaName.setHorizontalAlignment( SwingConstants.CENTER );
        jlaName.setText( "EasyProgrammer" );
        jPanel1.add( jlaName );

        jlaCopyright.setHorizontalAlignment( SwingConstants.CENTER );
        jlaCopyright.setText( "(C) 2013-2016, Erika Beispiel" );
        jPanel1.add( jlaCopyright );

        jpanCenterNorth.add( jPanel1 );

        // Loaded from the classpath, so the image must be packaged under this resource path.
        jlaIcon.setIcon( new ImageIcon( getClass().getResource( "/at/daltavan/sx/EasyProgrammer/icons/EasyProgrammer.png" ) ) ); // NOI18N
        jpanCenterNorth.add( jlaIcon );

        panCenter.add( jpanCenterNorth, BorderLayout.NORTH );

        jScrollPane.setBorder( javax.swing.BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );

        // Read-only: the user can select the information but not change it.
        textPane.setEditable( false );
        jScrollPane.setViewportView( textPane );

        panCenter.add( jScrollPane, BorderLayout.CENTER );

        getContentPane().add( panCenter, BorderLayout.CENTER );

        butSchliessen.setText( "Schliessen" );
        butSchliessen.setMargin( new Insets( 5, 5, 5, 5 ) );
        butSchliessen.addActionListener( new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent evt )
            {
                onButtonSchliessen( evt );
            }
        } );
        panSouth.add( butSchliessen );

        getContentPane().add( panSouth, BorderLayout.SOUTH );

        // This pack sizes the empty layout; the constructor packs again after the text is filled
        // in.
        pack();
    }

    /**
     * Verarbeitet denn Klick auf den Button "Schliessen"
     *
     * @param evt Objekt mit Eventinformationen
     */
    private void onButtonSchliessen( ActionEvent evt )
    {
        dispose();
    }

    public static void main( String args[] )
    {
        // Standalone preview built on the Swing event thread, with a fresh JFrame that is never
        // shown as parent.
        java.awt.EventQueue.invokeLater( new Runnable()
        {
            @Override
            public void run()
            {
                DialogAbout dialog = new DialogAbout( new JFrame(), true );
                dialog.addWindowListener( new WindowAdapter()
                {
                    @Override
                    public void windowClosing( WindowEvent e )
                    {
                        // Closing the preview from its frame ends the whole JVM.
                        System.exit( 0 );
                    }
                } );
                dialog.setVisible( true );
            }
        } );
    }
}
