package at.daltavan.sx.EasyProgrammer.gui;

import at.daltavan.sx.EasyProgrammer.serial.SerialPortInfo;
import at.daltavan.sx.EasyProgrammer.serial.SerialPortInfoFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

/**
 * Über diesen Dialog können alle relevanten Einstellungen für den COM-Port konfiguriert werden.
 */
public final class DialogSerialConfig extends JDialog {
    
    private boolean pressedOK;
    private SerialPortInfo serialPortInfo;
    
    /**
     * Erzeugt eine Instanz dieser Klasse.
     * @param parent Übergeordneter Frame für diesen Dialog
     * @param title Der Titel des Dialogs
     * @param modal Wenn wahr, bleibt der Dialog modal 
     */
    public DialogSerialConfig(Frame parent, String title, boolean modal) {
        super(parent, title, modal);
    	initComponents();
    }
    
    
    /**
     * Wird dieser Dialog sichtbar gemacht, wird er damit zentriert und manche weitere Vorbereitungen werden vorbereitet.
     * @param visible Wenn wahr, wird der Dialog sichtbar gemacht
     */
    @Override
    public void setVisible(boolean visible) {
    	
    	if (visible) {
    		pressedOK = false;
    		pack();
    		setMinimumSize(this.getPreferredSize());
    		setResizable(false);
    		setLocationRelativeTo(this.getParent());
            init();
    	}
    	super.setVisible(visible);
    }

    /**
     * Setzt die Dialogelemente auf die gespeicherten Werte.
     */
    private void init() {

        textDesiredInterface.setText(serialPortInfo.getName());
        updateModel(comboBaudrate, serialPortInfo.getSupportedBaudrates(), serialPortInfo.getBaudrateIndex());
        updateModel(comboDatabits, serialPortInfo.getSupportedDatabits(), serialPortInfo.getDatabitIndex());
        updateModel(comboParity, serialPortInfo.getSupportedParityModes(), serialPortInfo.getParityModeIndex());
        updateModel(comboStopbits, serialPortInfo.getSupportedStopBits(), serialPortInfo.getStopBitIndex());
    }


    /**
     *
     * Aktualisiert das Model in der übergebenen Combobox mit den übergebenen Werten und selektiert den angegebenen Eintrag.
     * Falls die Einträge unverändert sind, wird nur die Auswahl geändert und sonst das Model mit den
     * neuen Werten erstellt.
     * @param comboBox JComboBox die geändert werden soll
     * @param values Werte auf die das neue Model gesetzt werden soll
     * @param selectedIndex Index des nacher ausgewählten Elements
     */
    private void updateModel(JComboBox comboBox, String [] values, int selectedIndex) {

        ComboBoxModel model = comboBox.getModel();
        boolean valueIsEqual = model.getSize() == values.length;

        for (int i = 0; valueIsEqual && i < model.getSize(); i++) {
            if ( ! model.getElementAt(i).equals(values[i])) {
                valueIsEqual = false;
                break;
            }
        }

        if ( ! valueIsEqual) {
            comboBox.setModel(new DefaultComboBoxModel(values));
            comboBox.getModel().setSelectedItem(values[selectedIndex]);
        } else
            model.setSelectedItem(values[selectedIndex]);
    }

    /**
     * Mit Hilfe dieser Methode wird dieser Dialog mit den Konfigurationswerten für den COM-Port (z.B. Baudrate) initialisiert.
     * @param value Die Konfigurationswerte, mit denen der Dialog angezeigt wird
     */    
    public void setSerialPortInfo(SerialPortInfo value) {
    	serialPortInfo = value;
    }
    
    /**
     * Gibt zurück, ob dieser Dialog über den Button OK beendet wurde. 
     * @return wahr, wenn der Dialog über den Button OK beendet wurde
     */    
    public boolean isPressedOK() {
    	return pressedOK;
    }


    /**
     * Übernimmt die eingestellten Werte als neue Konfigurationswerte, merkt sich die Bestätigung
     * mit OK und schließt den Dialog.
     */
    public void endDialogWithOK() {

        String name = textDesiredInterface.getText();
        String baudrate = (String) comboBaudrate.getSelectedItem();
        String databits = (String) comboDatabits.getSelectedItem();
        String parity = (String) comboParity.getSelectedItem();
        String stopbits = (String) comboStopbits.getSelectedItem();

        serialPortInfo = SerialPortInfoFactory.getSerialPortInfo(name, baudrate, databits, parity, stopbits);
        pressedOK = true;
        dispose();
    }

    /**
     * Gibt die Konfigurationswerte für den COM-Port zurück. Diese Methode darf nur nach Beenden dieses Dialogs
     * mit dem Button OK aufgerufen werden.
     * @return Informationen über die Konfigurationswerte für den COM-Port.
     */
    public SerialPortInfo getSerialPortInfo() {
        return serialPortInfo;
    }
    
    
    private JButton butCancel;
    private JButton butOK;
    private JComboBox comboBaudrate;
    private JComboBox comboDatabits;
    private JComboBox comboParity;
    private JComboBox comboStopbits;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jpanButtons;
    private JPanel panCenter;
    private JPanel panSouth;
    private JTextField textDesiredInterface;

    private void initComponents() {

        panCenter = new JPanel();
        jPanel1 = new JPanel();
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        jLabel3 = new JLabel();
        jLabel4 = new JLabel();
        jLabel5 = new JLabel();
        jPanel2 = new JPanel();
        textDesiredInterface = new JTextField();
        comboBaudrate = new JComboBox();
        comboDatabits = new JComboBox();
        comboParity = new JComboBox();
        comboStopbits = new JComboBox();
        panSouth = new JPanel();
        jpanButtons = new JPanel();
        butOK = new JButton();
        butCancel = new JButton();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Einstellungen");
        setMinimumSize(new Dimension(300, 280));
        setResizable(false);

        panCenter.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panCenter.setLayout(new GridLayout(1, 2, 5, 0));

        jPanel1.setLayout(new GridLayout(5, 0, 0, 3));

        jLabel1.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel1.setText("Schnittstelle");
        jLabel1.setPreferredSize(new Dimension(80, 16));
        jPanel1.add(jLabel1);

        jLabel2.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel2.setText("Baudrate");
        jLabel2.setPreferredSize(new Dimension(80, 16));
        jPanel1.add(jLabel2);

        jLabel3.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel3.setText("Datenbits");
        jLabel3.setPreferredSize(new Dimension(80, 16));
        jPanel1.add(jLabel3);

        jLabel4.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel4.setText("Parity-Bit");
        jLabel4.setPreferredSize(new Dimension(80, 16));
        jPanel1.add(jLabel4);

        jLabel5.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel5.setText("Stopbits");
        jLabel5.setPreferredSize(new Dimension(80, 16));
        jPanel1.add(jLabel5);

        panCenter.add(jPanel1);

        jPanel2.setLayout(new GridLayout(5, 0, 0, 3));

        textDesiredInterface.setText("COM1");
        jPanel2.add(textDesiredInterface);

        comboBaudrate.setModel(new DefaultComboBoxModel(new String[]{"9600", "19200", "38400", "57600", "115200"}));
        comboBaudrate.setSelectedIndex(3);
        jPanel2.add(comboBaudrate);

        comboDatabits.setModel(new DefaultComboBoxModel(new String[]{"5", "6", "7", "8"}));
        comboDatabits.setSelectedIndex(3);
        jPanel2.add(comboDatabits);

        comboParity.setModel(new DefaultComboBoxModel(new String[]{"kein", "gerade", "ungerade"}));
        jPanel2.add(comboParity);

        comboStopbits.setModel(new DefaultComboBoxModel(new String[]{"1", "2"}));
        jPanel2.add(comboStopbits);

        panCenter.add(jPanel2);

        getContentPane().add(panCenter, BorderLayout.NORTH);

        panSouth.setBorder(BorderFactory.createEmptyBorder(1, 5, 2, 5));

        jpanButtons.setLayout(new GridLayout(1, 2, 10, 0));

        butOK.setText("OK");
        butOK.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                onBtOK(evt);
            }
        });
        jpanButtons.add(butOK);

        butCancel.setText("Abbrechen");
        butCancel.setMargin(new Insets(5, 5, 5, 5));
        butCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                onBtAbbrechen(evt);
            }
        });
        jpanButtons.add(butCancel);

        panSouth.add(jpanButtons);

        getContentPane().add(panSouth, BorderLayout.SOUTH);

        pack();
    }

    private void onBtAbbrechen(ActionEvent evt) {
        dispose();
    }

    private void onBtOK(ActionEvent evt) {
        endDialogWithOK();
    }

    
    /**
     * Mit dieser main-Methode kann der Dialog für Testzwecke angezeigt werden.
     * @param args intern benötigt
     */
    public static void main(String args[]) {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                DialogSerialConfig dialog = new DialogSerialConfig(new JFrame(), "Einstellungen", true);
                dialog.setSerialPortInfo(SerialPortInfoFactory.getSerialPortInfo("COM1"));
                dialog.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }
}
