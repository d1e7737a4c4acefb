package com.lorretra.ctmgenerator;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

/**
 * Splits a square PNG into equal square tiles and writes each tile as a numbered PNG in a folder
 * named after the input file.
 */
public class Main {

    public static void main(String[] args) throws IOException {
        
        MainFrame frame = new MainFrame();
        
        // The name is resolved against the working directory, so only a bare file name there or a
        // path is found.
        String filename = JOptionPane.showInputDialog(frame, "Enter the name of the CTM map you want to convert. NOTE: Must be in the same folder as the application.", "someCtmMap.png");

        //Check if file exists
        // A cancelled dialog gives no name and counts as an empty one.
        File file = new File(filename == null ? "" : filename);
        
        if(!file.exists()){
            frame.log("ERROR: Could not find file specified.");
        } else {
            
            //Check if file has the PNG extension
            if(!filename.endsWith(".png")){
                frame.log("ERROR: Invalid file extension (Should be PNG)");
            } else {
                
                //Read File
                BufferedImage image;
                try (FileInputStream fis = new FileInputStream(file)) {
                    image = ImageIO.read(fis);
                } catch (IOException e) {
                    // A damaged PNG is refused like any other unreadable file.
                    image = null;
                }
                // Only square images pass, so one divisibility check on the height below also
                // covers the width.
                if (image == null) {
                    frame.log("ERROR: Could not read image.");
                } else if (image.getHeight() != image.getWidth()) {
                    frame.log("ERROR: Mismatched dimensions.");
                } else {
                    
                    //Get block size
                    int size;
                    try {
                        size = Integer.parseInt(JOptionPane.showInputDialog(frame, "Enter Size"));
                    } catch (NumberFormatException e) {
                        // No number, or a cancelled dialog, is refused below.
                        size = 0;
                    }

                    //Compare if the image dimensions and the size the user gave are compatible
                    if (size <= 0 || image.getHeight() % size != 0) {
                        frame.log("ERROR: Invalid dimensions");
                    } else {
                        
                        //Get rows and columns of the image divided into the chunks
                        int rows = image.getHeight() / size;
                        int cols = image.getWidth() / size;
                        
                        //Amount of chunks
                        int chunks = rows * cols;
                        
                        // Since size divides the side evenly, this equals size; for a 64x64 image
                        // and size 16 there are 4 rows, 4 cols, 16 tiles of 16x16.
                        int chunkWidth = image.getWidth() / cols;
                        int chunkHeight = image.getHeight() / rows;
                        
                        // Tiles are numbered row by row, left to right, so tile index is row *
                        // cols + col.
                        int count = 0;
                        BufferedImage imgs[] = new BufferedImage[chunks]; //Image array to hold image chunks
                        
                        for (int row = 0; row < rows; row++) { //Loop over the rows
                            for (int col = 0; col < cols; col++) { //Loop over the columns
                                // Each tile keeps the source's colour model and a compatible raster
                                // so pixel format, palette and alpha carry over.
                                imgs[count] = new BufferedImage(image.getColorModel(), image.getRaster().createCompatibleWritableRaster(chunkWidth, chunkHeight), image.isAlphaPremultiplied(), null);

                                //Draw image chunk
                                Graphics2D gr = imgs[count++].createGraphics();
                                // Copies the source rectangle at (chunkWidth*col, chunkHeight*row)
                                // into the tile at its origin with no scaling.
                                gr.drawImage(image, 0, 0, chunkWidth, chunkHeight, chunkWidth * col, chunkHeight * row, chunkWidth * col + chunkWidth, chunkHeight * row + chunkHeight, null);
                                gr.dispose();
                            }
                        }
                        
                        //Create output folder
                        File outputDir = new File(filename+"-output/");
                        // The result of mkdir is not checked, so an existing folder is reused and
                        // its same-named files are overwritten.
                        outputDir.mkdir();
                        //Write the result
                        for (int i = 0; i < imgs.length; i++) {
                            ImageIO.write(imgs[i], "png", new File(filename+"-output/" + i + ".png"));
                        }
                    }
                }
            }
        }

    }

}
