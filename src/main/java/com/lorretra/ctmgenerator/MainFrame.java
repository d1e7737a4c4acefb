/*
 * Opens a maximized window with a read-only text area that serves as a message log; each call to
 * log appends one line to it.
 */
package com.lorretra.ctmgenerator;

import java.awt.Color;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class MainFrame extends JFrame {
    
    JTextArea log;
    JScrollPane logscr;
    
    private void initComps(){
        log = new JTextArea();
        log.setEditable(false);
        log.setSize(this.getMaximumSize());
        log.setBackground(Color.white);
        add(log);
        // Wrapping the area moves it into the scroll pane, and this add replaces the earlier one
        // in the frame's centre.
        logscr = new JScrollPane(log);
        add(logscr);
    }
    
    public MainFrame() {
        super("CTM Generator");
        
        initComps();
        
        setExtendedState(MAXIMIZED_BOTH);
        this.pack();
        
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setVisible(true);
    }
    
    public void log(String msg){
        log.append(msg+"\n");
    }
}
