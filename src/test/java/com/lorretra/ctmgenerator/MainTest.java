/*
 * Runs Main.main on a background thread, answers the input dialogs it opens, then checks the
 * MainFrame log text and the PNG tiles written beside the input map. Each test writes its maps
 * into a temporary folder with png and calls run once per scenario. Inside run, nextDialog, answer
 * and components find each newly shown dialog, fill in its text field and press OK on the event
 * thread. All windows are disposed after every run, so the next scenario starts with no dialogs
 * left over.
 */
package com.lorretra.ctmgenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives Main.main as a user does: types into its input dialogs, then reads the log window and
 * the output folder.
 */
public class MainTest {
    
    /**
     * A new folder is made for each test and deleted afterwards, along with the -output folders
     * that main writes beside each map inside it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    
    @Test
    public void splitsMapIntoTilesNumberedRowByRow() throws Exception {
        // A palette map whose top-left quadrant is the palette's transparent entry.
        int[] colours = {0x00000000, 0xFFFF0000, 0xFF00FF00, 0xFF0000FF};
        // hasalpha is true, so the zero alpha of colours[0] is kept. Trans -1 marks no extra
        // transparent index.
        IndexColorModel palette = new IndexColorModel(8, colours.length, colours, 0, true, -1, DataBuffer.TYPE_BYTE);
        BufferedImage map = new BufferedImage(64, 64, BufferedImage.TYPE_BYTE_INDEXED, palette);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                // The palette index is the quadrant number y/32*2 + x/32: (40,10) gives 0*2+1 = 1,
                // top-right, and (10,40) gives 1*2+0 = 2, bottom-left, so tiles 0 to 3 run row by
                // row.
                map.getRaster().setSample(x, y, 0, y / 32 * 2 + x / 32);
            }
        }
        File file = png("map.png", map);
        
        // The first answer is the path and the second is the tile size. An empty log means main
        // reported nothing.
        assertEquals("", run(file.getPath(), "32"));
        for (int i = 0; i < colours.length; i++) {
            // Both corners are checked, so a tile taken from the wrong quadrant or one pixel off
            // fails. The transparent tile must read back as 0x00000000.
            BufferedImage tile = ImageIO.read(new File(file.getPath() + "-output/" + i + ".png"));
            assertEquals(32, tile.getWidth());
            assertEquals(32, tile.getHeight());
            assertEquals(colours[i], tile.getRGB(0, 0));
            assertEquals(colours[i], tile.getRGB(31, 31));
        }
    }
    
    @Test
    public void refusedInputsAreLogged() throws Exception {
        // Only one answer is given, so main must log the error and return without asking for a
        // size.
        assertEquals("ERROR: Could not find file specified.\n", run(""));
        
        File text = tmp.newFile("map.txt");
        assertEquals("ERROR: Invalid file extension (Should be PNG)\n", run(text.getPath()));
        
        File wide = png("wide.png", new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB));
        assertEquals("ERROR: Mismatched dimensions.\n", run(wide.getPath()));
        
        File square = png("square.png", new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB));
        assertEquals("ERROR: Invalid dimensions\n", run(square.getPath(), "24"));
        assertFalse(new File(square.getPath() + "-output").exists());
    }
    
    private File png(String name, BufferedImage image) throws Exception {
        File file = new File(tmp.getRoot(), name);
        ImageIO.write(image, "png", file);
        return file;
    }
    
    /**
     * Starts Main.main, types each answer into the next input dialog and returns the log once main
     * has returned. Every window is disposed afterwards, never closed, as closing exits the JVM.
     */
    private static String run(String... answers) throws Exception {
        // main runs off the test thread because its dialogs block until they are answered.
        // Runnable cannot throw IOException, so it is wrapped.
        Thread main = new Thread(() -> {
            try {
                Main.main(new String[0]);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        main.start();
        try {
            Set<Window> answered = new HashSet<>();
            for (String answer : answers) {
                answer(nextDialog(answered), answer);
            }
            // This waits at most 20 seconds, so a hung main fails the test instead of stalling it.
            main.join(20000);
            assertFalse("main did not return", main.isAlive());
            for (Frame frame : Frame.getFrames()) {
                // isDisplayable skips MainFrames disposed by earlier run calls, which getFrames
                // can still return.
                if (frame instanceof MainFrame && frame.isDisplayable()) {
                    return ((MainFrame) frame).log.getText();
                }
            }
            throw new AssertionError("no log window");
        } finally {
            // Disposal happens on the event thread even when an assertion fails, so dialogs do not
            // leak into the next scenario.
            SwingUtilities.invokeAndWait(() -> {
                for (Window window : Window.getWindows()) {
                    window.dispose();
                }
            });
        }
    }
    
    private static JOptionPane nextDialog(Set<Window> answered) throws InterruptedException {
        // This polls every 50 ms for up to 200 tries, about ten seconds. answered.add returns
        // false for dialogs already answered, so each dialog is taken once.
        for (int tries = 0; tries < 200; tries++) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing() && answered.add(window)) {
                    return components(window, JOptionPane.class).get(0);
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no input dialog");
    }
    
    private static void answer(JOptionPane pane, String text) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            components(pane, JTextField.class).get(0).setText(text);
            // OK comes first, before Cancel.
            components(pane, JButton.class).get(0).doClick();
        });
    }
    
    /**
     * A depth-first search collects every descendant of the given type in component order,
     * including matches nested inside other matches.
     */
    private static <T> List<T> components(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : container.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(components((Container) child, type));
            }
        }
        return found;
    }
}
