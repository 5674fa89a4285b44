/*
 * Modal dialog that edits the highlighting scheme for one document type: 0 is Python, 1 is C, 2 is
 * HiScript and 3 is Practice. The type selects a title, sample text and a suffix used to find the
 * scheme file in the directory named by the "jedit.configdir" system property. The constructor
 * loads that file into propBuffer, builds a preview from it and copies the stored values into the
 * widgets. Each widget event writes one property into propBuffer and rebuilds the preview, so
 * edits show at once. Only OK writes propBuffer back to the same file. showDialog blocks until the
 * dialog is disposed and returns that file's path.
 */
package com.obbebex.swing.jedit;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.SoftBevelBorder;

public final class ConfigDialog extends JDialog implements ActionListener
{

    private final JPanel previewPane=new JPanel(new BorderLayout(0,0));
    private JEditTextArea preview;
    /**
     * The item text, lowercased, is the key prefix for that element's style properties. For
     * example, "Keyword1" stores "keyword1col", "keyword1bo" and "keyword1it".
     */
    private final JComboBox typeBox=new JComboBox(new String[]
        {"Comment1","Comment2",
         "Keyword1","Keyword2","Keyword3",
         "Literal1","Literal2",
         "Label","Operator","Invalid"
    });

    private final JButton colorChooser=new JButton("Color");
    private final JCheckBox boldChecker=new JCheckBox();
    private final JCheckBox italicChecker=new JCheckBox();
    private final JCheckBox bracketChecker=new JCheckBox();
    private final JCheckBox lineHighlightChecker=new JCheckBox();

    /**
     * Field initializers run before the constructor body, so the font list is gathered while the
     * dialog is being created.
     */
    private final JComboBox fontBox=new JComboBox(this.getFixedFonts());
    private final JComboBox fontSizeBox=new JComboBox(new String[]{"8","9","10","11","12", "14", "16", "18", "20", "22", "24", "26", "28", "36", "48"});
    private final JComboBox tabSizeBox=new JComboBox(new String[]{"2", "4", "6", "8", "10"});

    /**
     * Holds the working copy of the scheme. Every widget writes into it, every preview is built
     * from it, and it is the only thing that gets saved.
     */
    private final Properties propBuffer=new Properties();
    /**
     * Scheme-file suffix such as ".python". It is set by the switch before loadScheme, which needs
     * it to find the file.
     */
    private String langType;
    private final int type;
    private final String previewText;
    private JTabbedPane optionsTabPane;

    /**
     * inits a modal highlighting configuration dialog
     * @param parent the parent JFrame
     * @param type the current document type
     */
    public ConfigDialog(final JFrame parent,final int type){

        // Any type other than 0 to 3 gets a generic title, empty sample text and an empty suffix.
        switch(type){

            case(0):
                this.setTitle("Python Highlighting");
                previewText=
                    "# my very own foo\n" +
                    "class  foo():\n" +
                    "def createFoo(self, attribute):\n" +
                    "    variable='value';";
                    langType=".python";
                break;

            case(1):
                this.setTitle("C Highlighting");
                previewText=
                    "// my very own foo\n" +
                    "#import foo.h\n" +
                    "int foo() {\n" +
                    "    bar();\n" +
                    "    return 1;\n" +
                    "}\n" +
		    "\n" +
		    "/*another comment*/";
                    langType=".c";
                break;

            case(2):
            this.setTitle("HiScript Highlighting");
                previewText=
                    "LOG SESSION TO \"logfile.txt\"\n"+
                    "MAP C_ROM AT 0 LEN 64k\n"+
                    "LOAD OBJECT \".\\example\\test.htx\"\n"+
                    "RESET TARGET\n" +
                    "WAIT //comment\n";
                    langType=".hiscript";
                break;

            case(3):
            this.setTitle("Practice Highlighting");
                previewText=
            	    ";a useless comment\n" +
                    "mylabel: \n" +
                    "OPEN #1\n";
                    langType=".practice";
                break;

            default:
                this.setTitle("Highlighting");
                previewText = "";
                langType = "";
                break;
        }


        // The scheme must be loaded before the panes are built, because the preview reads
        // propBuffer when it is constructed. type is assigned before initPreviewPane for the same
        // reason.
        this.loadScheme();
        this.type=type;

        final JPanel rootPane=new JPanel(new BorderLayout(0,0));
        final JPanel previewAndOptions=new JPanel(new BorderLayout(8,8));
        final JPanel centerPane=new JPanel(new BorderLayout(0,0));
        centerPane.setBorder(BorderFactory.createEmptyBorder(20,0,0,0));

        previewAndOptions.add(this.initPreviewPane(),BorderLayout.CENTER);
        previewAndOptions.add(this.initOptionsTabPane(),BorderLayout.WEST);
        // Without a scheme file there are no stored settings to show.
        if(!propBuffer.isEmpty())
            this.notifyWidgets();
        previewAndOptions.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));

        centerPane.add(previewAndOptions, BorderLayout.CENTER);
        rootPane.add(centerPane, BorderLayout.CENTER);
        rootPane.add(this.initControlButtonPane(), BorderLayout.EAST);
        this.setContentPane(rootPane);
        // Opens the dialog at 550x380, centred on the screen.
        ConfigDialog.setSmartLocation(this, 550, 380);
        this.setModal(true);
        this.setVisible(false);
        this.setResizable(false);
    }

    private JTabbedPane initOptionsTabPane(){
        optionsTabPane=new JTabbedPane();
        optionsTabPane.setTabLayoutPolicy(JTabbedPane.WRAP_TAB_LAYOUT);
        optionsTabPane.addTab("General", this.initGeneralPane());
        optionsTabPane.addTab("Highlighting", this.initHighlightPane());
        return optionsTabPane;
    }

    private JPanel initPreviewPane(){
        // The preview gets the same propBuffer instance, so it reflects any property already
        // written.
        preview=new JEditTextArea(propBuffer, this.type);
        preview.setText(previewText);
        previewPane.setBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED));
        previewPane.add(preview, BorderLayout.CENTER);
        return previewPane;
    }

    private JPanel initHighlightPane(){

        // Five rows: type selector, spacer, colour button, bold row and italic row. Placing the
        // grid at NORTH of a BorderLayout keeps the rows at their preferred height instead of
        // stretching them.
        JPanel colorSelection=new JPanel(new GridLayout(5,0));
        colorSelection.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        colorSelection.add(typeBox);
        colorSelection.add(Box.createVerticalStrut(5));
        colorSelection.add(colorChooser);

        final JPanel boldRow=new JPanel(new BorderLayout(0,0));
        boldRow.add(new JLabel("Bold"),BorderLayout.WEST);
        boldRow.add(boldChecker,BorderLayout.EAST);
        colorSelection.add(boldRow);

        final JPanel italicRow=new JPanel(new BorderLayout(0,0));
        italicRow.add(new JLabel("Italic"),BorderLayout.WEST);
        italicRow.add(italicChecker,BorderLayout.EAST);
        colorSelection.add(italicRow);

        colorChooser.setActionCommand("SELECT_COLOR");
        colorChooser.addActionListener(this);
        // The colour button shows the current colour as its background, which colorToString reads
        // back.
        colorChooser.setPreferredSize(new Dimension(18,18));
        boldChecker.addActionListener(this);
        boldChecker.setActionCommand("BOLD");
        italicChecker.addActionListener(this);
        italicChecker.setActionCommand("ITALIC");
        typeBox.setActionCommand("TYPE_SELECTOR");
        typeBox.addActionListener(this);

        final JPanel p=new JPanel(new BorderLayout(0,0));
        p.add(colorSelection,BorderLayout.NORTH);
        return p;
    }

    private JPanel initGeneralPane(){
        // Four rows: bracket matching, current-line highlight, tab size, then font face beside
        // font size.
        JPanel p=new JPanel(new GridLayout(4,0));
        p.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));

        final JPanel bracketRow=new JPanel(new BorderLayout(0,0));
        bracketRow.add(new JLabel("Match Brackets"),BorderLayout.WEST);
        bracketChecker.addActionListener(this);
        bracketChecker.setActionCommand("BRACKET_SELECTOR");
        bracketRow.add(bracketChecker,BorderLayout.EAST);
        p.add(bracketRow);

        final JPanel lineHighlightRow=new JPanel(new BorderLayout(0,0));
        lineHighlightRow.add(new JLabel("Highlight Current Line"),BorderLayout.WEST);
        lineHighlightChecker.addActionListener(this);
        lineHighlightChecker.setActionCommand("LINE_HL_SELECTOR");
        lineHighlightRow.add(lineHighlightChecker,BorderLayout.EAST);
        p.add(lineHighlightRow);

        final JPanel tabSizeRow=new JPanel(new BorderLayout(0,0));
        tabSizeBox.setActionCommand("TABSIZE");
        tabSizeBox.addActionListener(this);
        tabSizeRow.add(new JLabel("Tab Size"),BorderLayout.WEST);
        tabSizeRow.add(tabSizeBox,BorderLayout.EAST);
        p.add(tabSizeRow);

        final JPanel fontFaceAndSizeRow=new JPanel(new BorderLayout(0,0));
        fontBox.setActionCommand("FONTFACE");
        fontBox.addActionListener(this);
        fontSizeBox.setActionCommand("FONTSIZE");
        fontSizeBox.addActionListener(this);
        fontFaceAndSizeRow.add(fontBox,BorderLayout.WEST);
        fontFaceAndSizeRow.add(fontSizeBox,BorderLayout.EAST);
        p.add(fontFaceAndSizeRow);

        final JPanel p2=new JPanel(new BorderLayout(0,0));
        p2.add(p,BorderLayout.NORTH);
        return p2;
    }

    private JPanel initControlButtonPane(){
        JPanel p=new JPanel();
        // Stacks Ok above Cancel with a 10-pixel gap.
        p.setLayout(new GridLayout(2,0,10,10));
        final Dimension rawMeasure=new Dimension(100,20);
        JButton b;

        b=new JButton("Ok");
        b.addActionListener(this);
        b.setActionCommand("OK");
        b.setPreferredSize(rawMeasure);
        p.add(b,BorderLayout.WEST);

        b=new JButton("Cancel");
        b.addActionListener(this);
        b.setActionCommand("CANCEL");
        b.setPreferredSize(rawMeasure);
        p.add(b,BorderLayout.EAST);

        final JPanel p2=new JPanel();
        p2.add(p, BorderLayout.NORTH);
        // The 20-pixel top inset matches the one on centerPane, so the buttons line up with the
        // options panel.
        p2.setBorder(BorderFactory.createEmptyBorder(20,0,0,0));
        return p2;
    }

    /**
     * returns all Font-Familys which have equal metrics for letters
     * @return an array of fixed names
     */
    private String[] getFixedFonts(){

        final GraphicsEnvironment gEnv=GraphicsEnvironment.getLocalGraphicsEnvironment();
        final String envfonts[]=gEnv.getAvailableFontFamilyNames();
        final List fontList=new ArrayList();
        FontMetrics fontMetrics;

        // A family counts as fixed-width when 'W' and 'i' have the same advance in its decoded
        // font.
        for (int i=0;i<=envfonts.length-1;++i){
            fontMetrics=this.getFontMetrics(Font.decode(envfonts[i]));
            if(fontMetrics.charWidth('W')==fontMetrics.charWidth('i'))
                fontList.add(envfonts[i]);
        }
        return (String[])fontList.toArray(new String[0]);
    }

    /**
     * get the default scheme for a type from jEdit
     * @param type the filetype extension
     * @return the default scheme path
     */
    private static String getSchemeFilePath(final String type){
        String fileName="";
        // listFiles returns null when the directory can't be listed, and that case returns "".
        final File[] schemeFiles=new File(System.getProperty("jedit.configdir")+System.getProperty("file.separator")).listFiles(new SchemeFilter(type,false));
        if(schemeFiles==null)
            return fileName;
        // Scans from the last entry and takes the first name ending in ".default". When no file
        // matches, the result is "".
        for (int i=schemeFiles.length-1;i>=0;--i)
            if(schemeFiles[i].getName().endsWith(".default")){
                fileName=schemeFiles[i].getAbsolutePath();
                break;
            }
        return fileName;
    }

    /**
     * retrieves the RGB values of the color button's background and generates a String
     * @return the Red,Green,Blue Value String
     */
    private final String colorToString(){
        // Example: a background of (0,128,255) gives "0,128,255", the format stringToColor parses.
        final Color clr=this.colorChooser.getBackground();
        return String.valueOf(clr.getRed())+","
             +String.valueOf(clr.getGreen())+","
             +String.valueOf(clr.getBlue());
    }

    /**
     * converts a Color String into a valid Color object that can be used to set some GUI Components
     * @param colorRep the Color String
     * @return the Color object generated from the String
     */
    private final Color stringToColor(final String colorRep){
        final int[] rgb=new int[3];
        int i=0;
        // Expects exactly "r,g,b" in decimal, for example "255,0,0" for red.
        final StringTokenizer st=new StringTokenizer(colorRep,",");
        while(st.hasMoreTokens())
            rgb[i++]=Integer.parseInt(st.nextToken());
        return new Color(rgb[0],rgb[1],rgb[2]);
    }

    /**
     * reloads all Values from stored properties,
     * then calls notifyPreview()
     * this is called when the type of the syntax element changes
     * @see notifyPreview()
     */
    private final void notifyWidgets(){
        final String type=typeBox.getSelectedItem().toString();
        colorChooser.setBackground(this.stringToColor(propBuffer.getProperty(type.toLowerCase()+"col")));
        // A missing property or any value other than "true" (case ignored) leaves the box
        // unchecked.
        boldChecker.setSelected(new Boolean(propBuffer.getProperty(type.toLowerCase()+"bo")).booleanValue());
        italicChecker.setSelected(new Boolean(propBuffer.getProperty( type.toLowerCase()+"it")).booleanValue());
        lineHighlightChecker.setSelected(new Boolean(propBuffer.getProperty("showline")).booleanValue());
        bracketChecker.setSelected(new Boolean(propBuffer.getProperty("bracematch")).booleanValue());
        // On these non-editable combo boxes, a stored value that isn't in the list leaves the
        // current selection unchanged.
        fontBox.setSelectedItem(propBuffer.getProperty("fontface"));
        fontSizeBox.setSelectedItem(propBuffer.getProperty("fontsize"));
        tabSizeBox.setSelectedItem(propBuffer.getProperty("tabsize"));
        this.notifyPreview();
    }

    /**
     * preview is synchronized with the new settings
     */
    private final void notifyPreview(){
        // The preview is rebuilt from propBuffer rather than adjusted. revalidate is needed so the
        // layout shows the new component.
        previewPane.remove(preview);
        preview=new JEditTextArea(propBuffer, this.type);
        preview.setText(previewText);
        previewPane.add(preview, BorderLayout.CENTER);
        previewPane.revalidate();
        preview.requestFocus();
    }

    /**
     * stores all set properties in propBuffer into the file obtained by getSchemeFilePath()
     */
    private final void saveCurrentScheme(){
        try{
            // Writes to the same path loadScheme read from, so saving replaces the ".default"
            // scheme file itself.
            final FileOutputStream ostream=new FileOutputStream(new File(ConfigDialog.getSchemeFilePath(langType)));
            propBuffer.store(ostream,"scheme properties; don`t edit");
            ostream.close();
        }catch (final Exception e){
        }
    }

    /**
     *loads a default scheme from jEdit to copy and edit it
     */
    private final void loadScheme(){
        InputStream istream=null;
        try{
            // An empty path makes FileInputStream throw. The error is printed and propBuffer stays
            // empty, which is the case the constructor checks with isEmpty.
            istream=new FileInputStream(new File(ConfigDialog.getSchemeFilePath(langType)));
            propBuffer.load(istream);
            istream.close();
        }catch(Exception e){e.printStackTrace();}
    }

    /**
     * shows the dialog
     * @return the path of the scheme file
     */
    public String showDialog(){
        // Because the dialog is modal, this call returns only after OK or Cancel has disposed it.
        this.setVisible(true);
        return ConfigDialog.getSchemeFilePath(langType);
    }

    /*
     * the ActionListener`s Implementation
     */
    public void actionPerformed(final ActionEvent e) {
        final String command=e.getActionCommand();
        if (command.equals("SELECT_COLOR")){
            Color chosenColor;
            // showDialog returns null on cancel, so the stored colour is kept. The preview is
            // still rebuilt either way.
            if ((chosenColor=JColorChooser.showDialog(this,"Color Selector",colorChooser.getBackground()))!=null){
                colorChooser.setBackground(chosenColor);
                propBuffer.setProperty(typeBox.getSelectedItem().toString().toLowerCase()+"col",colorToString());
            }
            this.notifyPreview();
        }
        else if(command.equals("BOLD")){
            // The boolean is stored as the string "true" or "false", which notifyWidgets parses
            // back.
            propBuffer.setProperty(typeBox.getSelectedItem().toString().toLowerCase()+"bo",boldChecker.isSelected()+"");
            this.notifyPreview();
        }
        else if(command.equals("ITALIC")){
            propBuffer.setProperty(typeBox.getSelectedItem().toString().toLowerCase()+"it",italicChecker.isSelected()+"");
            this.notifyPreview();
        }
        else if(command.equals("TYPE_SELECTOR")){
            // Changing the element type writes nothing. It only reloads the widgets from the newly
            // selected type's stored values.
            this.notifyWidgets();
        }
        else if(command.equals("FONTFACE")){
            propBuffer.setProperty("fontface",fontBox.getSelectedItem().toString());
            this.notifyPreview();
        }
        else if(command.equals("FONTSIZE")){
            propBuffer.setProperty("fontsize",fontSizeBox.getSelectedItem().toString());
            this.notifyPreview();
        }
        else if(command.equals("TABSIZE")){
            propBuffer.setProperty("tabsize",tabSizeBox.getSelectedItem().toString());
            this.notifyPreview();
        }
        else if(command.equals("OK")){
            // Saving comes before dispose, and dispose releases the blocked showDialog call.
            this.saveCurrentScheme();
            this.dispose();
        }
        else if(command.equals("CANCEL")){
            this.dispose();
        }
        else if(command.equals("BRACKET_SELECTOR")){
            propBuffer.setProperty("bracematch",bracketChecker.isSelected()+"");
            this.notifyPreview();
        }
        else if(command.equals("LINE_HL_SELECTOR")){
            propBuffer.setProperty("showline",lineHighlightChecker.isSelected()+"");
            this.notifyPreview();
        }
    }

    static void setSmartLocation(final JDialog frame, final int width,final int height){
        frame.setSize(width, height);
        // Example: a 1920x1080 screen with a 550x380 dialog gives a location of (685, 350).
        frame.setLocation(
            (int) Toolkit.getDefaultToolkit().getScreenSize().getWidth()/2 - width/2,
            (int) Toolkit.getDefaultToolkit().getScreenSize().getHeight()/2 - height/2
        );
    }

}
