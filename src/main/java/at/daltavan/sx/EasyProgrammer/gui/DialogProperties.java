/*
 * Edits the microcontroller settings held in a CpuTyp: processor, flash size, page size, page
 * count, bootloader size and reset string. The constructor builds the form, starts from an
 * Atmega328P CpuTyp, fills both combo boxes from it and calls UpdateFields to copy its values into
 * the fields. Choosing a processor runs changeMicroprocessor, which changes the shared cpuTyp in
 * place and refreshes the fields. setCpuTyp swaps in another CpuTyp and syncs the widgets to it.
 * OK runs endDialogWithOK, which writes the reset string back and sets the flag reported by
 * isPressedOK.
 */
package at.daltavan.sx.EasyProgrammer.gui;

import at.daltavan.sx.EasyProgrammer.data.CpuTyp;

import java.awt.Dimension;
import java.awt.Frame;
import java.text.ParseException;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JDialog;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.MaskFormatter;

public class DialogProperties extends JDialog
{
    /**
     * Becomes true only on the OK path; Cancel and closing the window leave it false.
     */
    private boolean pressedOK = false;
    /**
     * Shared mutable target: a processor choice is applied to it at once, while the reset string
     * is written only on OK.
     */
    private CpuTyp cpuTyp;

    private javax.swing.Box.Filler filler1;
    private javax.swing.JLabel jLabel11;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JPanel jPanel5;
    private javax.swing.JButton jbutCancel;
    private javax.swing.JButton jbutOK;
    private javax.swing.JComboBox jcbBootloaderSize;
    private javax.swing.JComboBox jcbMicroprocessor;
    private javax.swing.JCheckBox jcbResetCmd;
    private javax.swing.JFormattedTextField jftfFlashSize;
    private javax.swing.JFormattedTextField jftfPageSize;
    private javax.swing.JPanel jpanButtons;
    private javax.swing.JPanel jpanCenter;
    private javax.swing.JPanel jpanSouth;
    private javax.swing.JTextField jtfPages;
    private javax.swing.JTextField jtfResetString;

    public DialogProperties(Frame parent, String title, boolean modal)
    {
        super(parent, title, modal);
        initComponents();
        // Alle Werte nur positiv und maximal dreistellig:
        MaskFormatter mf = null;
        try
        {
            mf = new MaskFormatter("###");
        }
        catch (ParseException ex)
        {
        }
        DefaultFormatterFactory dff = new DefaultFormatterFactory(mf);
        // Only the flash size field gets the three-digit mask; the page size field keeps its
        // default formatter.
        jftfFlashSize.setFormatterFactory(dff);
        cpuTyp = new CpuTyp(CpuTyp.Typ.Atmega328P);
        // Replaces the fixed item list from initComponents with the names CpuTyp offers.
        jcbMicroprocessor.setModel(new DefaultComboBoxModel<String>(cpuTyp.getAvailableNames()));
        try
        {
            // A selection change notifies the combo box's action listener, which runs
            // changeMicroprocessor; the explicit UpdateFields call then fills the fields from
            // cpuTyp directly.
            jcbMicroprocessor.setSelectedItem(cpuTyp.getName());
            UpdateFields();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        // The preselected bootloader entry is chosen by index, so getBootloaderSizeIndex must fall
        // inside this array; an out-of-range index makes setSelectedIndex throw, and the exception
        // is only printed.
        String[] availBLSizes = cpuTyp.getAvailableBootloaderSizes();
        jcbBootloaderSize.setModel(new DefaultComboBoxModel<String>(availBLSizes));
        try
        {
            jcbBootloaderSize.setSelectedIndex(cpuTyp.getBootloaderSizeIndex());
            UpdateFields();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void setVisible(boolean b)
    {
        // Every call, including setVisible(false), re-packs the dialog and makes its preferred
        // size the minimum, so the form cannot be shrunk below its layout. It then centers on the
        // parent before the superclass shows or hides it.
        pack();
        setMinimumSize(getPreferredSize());
        setLocationRelativeTo(getParent());
        super.setVisible(b);
    }

    @Override
    public void setMinimumSize(Dimension minimumSize)
    {
        super.setMinimumSize(minimumSize);
    }

    public boolean isPressedOK()
    {
        return pressedOK;
    }

    public CpuTyp getCpuTyp()
    {
        return cpuTyp;
    }
    
    public void setCpuTyp(CpuTyp cpuTyp)
    {
        // The reference is replaced first so that the listener fired by the processor selection
        // below calls setTyp on the new object.
        this.cpuTyp = cpuTyp;
        if (jcbBootloaderSize.getItemCount() > 0)
        {
            try
            {
                // The bootloader index is set before the processor. The processor selection may
                // run UpdateFields, and the reset fields are then set again from cpuTyp below.
                jcbBootloaderSize.setSelectedIndex(cpuTyp.getBootloaderSizeIndex());
            }
            catch (Exception ex)
            {
                ex.printStackTrace(System.err);
            }
        }
        if (jcbMicroprocessor.getItemCount() > 0)
        {
            try
            {
                jcbMicroprocessor.setSelectedItem(cpuTyp.getName());
            }
            catch (Exception ex)
            {
                ex.printStackTrace(System.err);
            }
        }
        // Requires a non-null reset command, since endsWith is called on it directly. A trailing
        // CR LF moves into the checkbox: @reset plus CR LF shows @reset checked, while @R shows @R
        // unchecked.
        String resetCmd = cpuTyp.getResetCommand();
        if (resetCmd.endsWith("\r\n"))
        {
            jtfResetString.setText(resetCmd.substring(0, resetCmd.length() - 2));
            jcbResetCmd.setSelected(true);
        } 
        else
        {
            jtfResetString.setText(resetCmd);
            jcbResetCmd.setSelected(false);
        }
    }

    public String getResetString()
    {
        // Reverses the split done in setCpuTyp and UpdateFields: @R with the box checked returns
        // @R followed by CR LF.
        if (jcbResetCmd.isSelected())
        {
            return jtfResetString.getText() + "\r\n";
        }
        return jtfResetString.getText();
    }

    public void endDialogWithOK()
    {
        // dispose hides the dialog, but the following lines still run in this event handler. So
        // the reset command and pressedOK are set before a modal setVisible call returns to its
        // caller.
        this.dispose();
        cpuTyp.setResetCommand(this.getResetString());
        pressedOK = true;
    }

    private void changeMicroprocessor()
    {
        // The selected display name goes straight to setTyp; the cast matches the String model
        // built in the constructor.
        String s = (String) jcbMicroprocessor.getSelectedItem();
        try
        {
            // Applied in place, so the new type stays in cpuTyp even if the dialog is later
            // cancelled.
            cpuTyp.setTyp(s);
            UpdateFields();
        }
        catch (Exception ex)
        {
            ex.printStackTrace(System.err);
        }
    }

    private void UpdateFields() throws Exception
    {
        // For the user-specified type only flash and page size are unlocked, and the early return
        // leaves the pages and reset fields as they were.
        if (cpuTyp.getTyp() == CpuTyp.Typ.UserSpecified)
        {
            jftfFlashSize.setEnabled(true);
            jftfPageSize.setEnabled(true);
            return;
        }
        // Shown in KiB by integer division: 32768 bytes shows 32, and any remainder below 1024 is
        // dropped.
        jftfFlashSize.setText(String.format("%d", cpuTyp.getFlashSize() / 1024));
        jftfFlashSize.setEnabled(false);
        jftfPageSize.setText(String.format("%d", cpuTyp.getPageSize()));
        jftfPageSize.setEnabled(false);
        jtfPages.setText(String.format("%d", cpuTyp.getPages()));
        jtfPages.setEnabled(false);
        String resetCmd = cpuTyp.getResetCommand();
        // A missing reset command falls back to @reset with CR LF, which displays as @reset with
        // the checkbox selected.
        if (resetCmd == null)
        {
            resetCmd = "@reset\r\n";
        }
        if (resetCmd.endsWith("\r\n"))
        {
            jtfResetString.setText(resetCmd.substring(0, resetCmd.length() - 2));
            jcbResetCmd.setSelected(true);
        } 
        else
        {
            jtfResetString.setText(resetCmd);
            jcbResetCmd.setSelected(false);
        }
        jtfResetString.setEnabled(true);
        jcbResetCmd.setEnabled(true);

    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents()
    {

        jpanCenter = new javax.swing.JPanel();
        jPanel2 = new javax.swing.JPanel();
        jLabel2 = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        jLabel4 = new javax.swing.JLabel();
        jLabel5 = new javax.swing.JLabel();
        jLabel6 = new javax.swing.JLabel();
        jLabel11 = new javax.swing.JLabel();
        jPanel3 = new javax.swing.JPanel();
        jcbMicroprocessor = new javax.swing.JComboBox<>();
        jftfFlashSize = new javax.swing.JFormattedTextField();
        jftfPageSize = new javax.swing.JFormattedTextField();
        jtfPages = new javax.swing.JTextField();
        jcbBootloaderSize = new javax.swing.JComboBox<>();
        jtfResetString = new javax.swing.JTextField();
        jPanel4 = new javax.swing.JPanel();
        filler1 = new javax.swing.Box.Filler(new java.awt.Dimension(1, 1), new java.awt.Dimension(1, 1), new java.awt.Dimension(1, 1));
        jLabel7 = new javax.swing.JLabel();
        jLabel8 = new javax.swing.JLabel();
        jPanel5 = new javax.swing.JPanel();
        jcbResetCmd = new javax.swing.JCheckBox();
        jpanSouth = new javax.swing.JPanel();
        jpanButtons = new javax.swing.JPanel();
        jbutOK = new javax.swing.JButton();
        jbutCancel = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Einstellungen");

        jpanCenter.setLayout(new java.awt.BorderLayout());

        jPanel2.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 15, 5, 5));
        // Three six-row grids with the same 3-pixel vertical gap sit side by side (labels west,
        // inputs center, units east), so each label, field and unit share a row.
        jPanel2.setLayout(new java.awt.GridLayout(6, 0, 0, 3));

        jLabel2.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jLabel2.setText("Microprocessor");
        jPanel2.add(jLabel2);

        jLabel3.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jLabel3.setText("Flash-Size");
        jPanel2.add(jLabel3);

        jLabel4.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jLabel4.setText("Pagesize");
        jPanel2.add(jLabel4);

        jLabel5.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jLabel5.setText("Pages");
        jPanel2.add(jLabel5);

        jLabel6.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jLabel6.setText("Bootloader-Size");
        jPanel2.add(jLabel6);

        jLabel11.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jLabel11.setText("Reset String");
        jPanel2.add(jLabel11);

        jpanCenter.add(jPanel2, java.awt.BorderLayout.WEST);

        jPanel3.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 1));
        jPanel3.setLayout(new java.awt.GridLayout(6, 0, 0, 3));

        // Placeholder list; the constructor replaces this model with the names from CpuTyp.
        jcbMicroprocessor.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Atmega328P", "Atmega8", "User-Defined" }));
        jcbMicroprocessor.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onMicroprocessorChange(evt);
            }
        });
        jPanel3.add(jcbMicroprocessor);

        jftfFlashSize.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jftfFlashSizeActionPerformed(evt);
            }
        });
        jPanel3.add(jftfFlashSize);

        jftfPageSize.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jftfPageSizeActionPerformed(evt);
            }
        });
        jPanel3.add(jftfPageSize);

        jtfPages.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jtfPagesActionPerformed(evt);
            }
        });
        jPanel3.add(jtfPages);

        jcbBootloaderSize.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jcbBootloaderSizeActionPerformed(evt);
            }
        });
        jPanel3.add(jcbBootloaderSize);

        // Initial text only; UpdateFields overwrites it from the CpuTyp reset command.
        jtfResetString.setText("@R");
        jtfResetString.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jtfResetStringActionPerformed(evt);
            }
        });
        jPanel3.add(jtfResetString);

        jpanCenter.add(jPanel3, java.awt.BorderLayout.CENTER);

        jPanel4.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 1, 5, 15));
        jPanel4.setLayout(new java.awt.GridLayout(6, 0, 0, 3));
        // The filler takes the processor row, which has no unit, so KiB lands beside flash size
        // and Bytes beside page size.
        jPanel4.add(filler1);

        jLabel7.setText("KiB");
        jPanel4.add(jLabel7);

        jLabel8.setText("Bytes");
        jPanel4.add(jLabel8);

        jpanCenter.add(jPanel4, java.awt.BorderLayout.EAST);

        // When checked, getResetString appends CR LF to the typed reset string.
        jcbResetCmd.setSelected(true);
        jcbResetCmd.setText("Sende nach dem Reset String \"\\r\\n\"");
        jPanel5.add(jcbResetCmd);

        jpanCenter.add(jPanel5, java.awt.BorderLayout.PAGE_END);

        getContentPane().add(jpanCenter, java.awt.BorderLayout.PAGE_START);

        jpanSouth.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.CENTER, 10, 5));

        jpanButtons.setLayout(new java.awt.GridLayout(1, 0, 10, 0));

        jbutOK.setText("OK");
        jbutOK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onBtOK(evt);
            }
        });
        jpanButtons.add(jbutOK);

        jbutCancel.setText("Abbrechen");
        jbutCancel.setMargin(new java.awt.Insets(5, 5, 5, 5));
        jbutCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onBtAbbrechen(evt);
            }
        });
        jpanButtons.add(jbutCancel);

        jpanSouth.add(jpanButtons);

        getContentPane().add(jpanSouth, java.awt.BorderLayout.SOUTH);

        pack();
    }

    private void onBtAbbrechen(java.awt.event.ActionEvent evt)
    {
        // Only disposes: pressedOK stays false and the reset string is not written, but a
        // processor change already applied to cpuTyp remains.
        this.dispose();
    }

    private void onBtOK(java.awt.event.ActionEvent evt)
    {
        endDialogWithOK();
    }

    private void onMicroprocessorChange(java.awt.event.ActionEvent evt)
    {
        changeMicroprocessor();
    }

    private void jftfFlashSizeActionPerformed(java.awt.event.ActionEvent evt)
    {
    }

    private void jftfPageSizeActionPerformed(java.awt.event.ActionEvent evt)
    {
    }

    private void jtfPagesActionPerformed(java.awt.event.ActionEvent evt)
    {
    }

    private void jcbBootloaderSizeActionPerformed(java.awt.event.ActionEvent evt)
    {
    }

    private void jtfResetStringActionPerformed(java.awt.event.ActionEvent evt)
    {
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[])
    {
        // Standalone preview on the Swing event thread with a JFrame that is never shown as
        // parent; closing the window from its frame exits the JVM.
        java.awt.EventQueue.invokeLater(new Runnable() {
            @Override
            public void run()
            {
                DialogProperties dialog = new DialogProperties(new javax.swing.JFrame(), "Einstellungen", true);
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {
                    @Override
                    public void windowClosing(java.awt.event.WindowEvent e)
                    {
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }
}
