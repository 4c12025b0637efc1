/*
 * Prints the first field of a five-way colon split, and whether the third field is empty.
 */
package com.lorvivia.MLCServer;

public class MLCCommandLineServer
{
    public static void main(String[] args)
    {
        String pixel = "1:20:::title";
        String[] sPixel = pixel.split(":", 5);
        System.out.println(sPixel[0]);
        System.out.println(sPixel[2].equals(""));
    }
}
