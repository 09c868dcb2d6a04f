package com.belreza.rcampo2.hardware.printers.models;

import com.belreza.rcampo2.hardware.printers.definitions.CharacterCode;
import com.belreza.rcampo2.hardware.printers.definitions.StyleFontSize;
import com.belreza.rcampo2.hardware.printers.definitions.StyleFontWeight;
import com.belreza.rcampo2.hardware.printers.definitions.StyleUnderline;
import com.belreza.rcampo2.lib.util.TextUtil;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

public class TextDocument {

    protected byte[] stream;

    private CharacterCode characterCode;

    protected StyleFontWeight styleFontWeight;
    protected StyleFontSize styleFontSize;
    protected StyleUnderline styleUnderline;

    public TextDocument(CharacterCode characterCode) {
        this.characterCode = characterCode;
    }

    protected TextDocument initialization() {
        /*Sets the initial values of the document*/
        stream = new byte[]{};
        return this;
    }

    protected byte[] getTextBytes(String text) throws Exception {
        if (text == null) throw new Exception("String is empty");

        ByteBuffer buffer = Charset.forName(characterCode.codeName).newEncoder().encode(CharBuffer.wrap(text));
        byte[] bytes = new byte[buffer.limit()];
        buffer.get(bytes);
        return bytes;
    }

    public TextDocument finish() {
        /*Ends the document leaving spaces at the end*/
        return newLine().newLine().newLine();
    }

    public TextDocument newLine() {
        /*Creates a new line and returns the cursor to the beginning of the line*/
        return carriageReturn().feedLine();
    }

    public TextDocument feedLine() {
        /*Adds the LF char to the document to jump to a new line*/
        add(0x0a);
        return this;
    }

    public TextDocument carriageReturn() {
        /*Adds the CR char to the document to return the cursor to the beginning of the line*/
        add(0x0d);
        return this;
    }

    /**
     * Prints or adds text to the document
     *
     * @param text String to print or add to the document
     * @return TextDocument
     * @throws Exception
     */
    public TextDocument text(String text) throws Exception {
        /*Adds text in byte format to the document stream*/
        add(getTextBytes(text));
        return this;
    }

    protected TextDocument size(StyleFontSize size) {
        /*Sets the font size*/
        if (size == null) size = StyleFontSize.FONT_B;

        byte[] bytes = new byte[]{0x1b, 0x4d, 0};

        /*Generates the esc/pos code according to a particular style according to the size of the font*/
        if (size == StyleFontSize.FONT_B) {
            bytes[2] = 1;
        } else if (size == StyleFontSize.FONT_A) {
            bytes[2] = 0;
        } else if (size == StyleFontSize.FONT_C) {
            bytes[2] = 1;
        }

        /*Adds the esc/pos code (in bytes) to the document*/
        add(bytes);

        styleFontSize = size;
        return this;
    }

    protected TextDocument weight(StyleFontWeight weight) {
        /*Defines the font weight (normal or bold)*/
        if (weight == null) weight = StyleFontWeight.NORMAL;

        byte[] bytes = new byte[]{0x1b, 0x45, 0};

        /*Generates the esc/pos code according to a particular style according to the weight*/
        if (weight == StyleFontWeight.NORMAL) {
            /*Normal*/
            bytes[2] = 0;
        } else if (weight == StyleFontWeight.BOLD) {
            /*Bold*/
            bytes[2] = 1;
        }

        /*Adds the esc/pos code (in bytes) to the document*/
        add(bytes);

        styleFontWeight = weight;
        return this;
    }

    protected TextDocument underline(StyleUnderline underline) {
        /*Sets the underline for the character*/
        if (underline == null) underline = StyleUnderline.NONE;

        byte[] bytes = new byte[]{0x1b, 0x2d, 0};

        /*Generates the esc/pos code according to a particular style according to the underline*/
        if (underline == StyleUnderline.NONE) {
            /*None*/
            bytes[2] = 0;
        } else if (underline == StyleUnderline.UNDERLINE_1) {
            /*Underline of 1 pixel*/
            bytes[2] = 1;
        } else if (underline == StyleUnderline.UNDERLINE_2) {
            /*Underline of 2 pixeles*/
            bytes[2] = 2;
        }

        /*Adds the esc/pos code (in bytes) to the document*/
        add(bytes);

        styleUnderline = underline;
        return this;
    }

    public TextDocument horizontalLine() throws Exception {
        /*Prints a horizontal line according to the text size (font). Font A prints only 48 characters per line, Font B prints 64 characters*/
        text(TextUtil.space(length()));

        return newLine();
    }

    public int length() {
        return ((styleFontSize != null) && (styleFontSize == StyleFontSize.FONT_B)) ? 64 : 48;
    }

    public TextDocument style(StyleFontSize fontSize, StyleFontWeight weight, StyleUnderline underline) {
        /*Sets the indicated style to the text or document.
         * This style indicated could have multiple significances according to the printer type*/
        return size(fontSize).weight(weight).underline(underline);
    }

    public void add(int... bytes) {
        int n = 0;
        if (bytes != null) n = bytes.length;
        byte[] byteReturn = new byte[n];
        for (int i = 0; i < n; i++) {
            byteReturn[i] = (byte) bytes[i];
        }
        add(byteReturn);
    }


    protected void add(byte[] bytes) {
        /*Adds bytes to the end of the document*/
        if (bytes == null || bytes.length == 0) {
            return;
        }

        if (stream == null || stream.length == 0) {
            initialization();
        }

        byte[] byteReturn = new byte[stream.length + bytes.length];
        System.arraycopy(stream, 0, byteReturn, 0, stream.length);
        System.arraycopy(bytes, 0, byteReturn, stream.length, bytes.length);
        stream = byteReturn;
    }

    public byte[] merge(byte[] initialBytes, byte[] addBytes) {
        if (initialBytes == null) {
            initialBytes = new byte[]{};
        }
        if (addBytes == null) {
            addBytes = new byte[]{};
        }

        byte[] byteReturn = new byte[initialBytes.length + addBytes.length];
        System.arraycopy(initialBytes, 0, byteReturn, 0, initialBytes.length);
        System.arraycopy(addBytes, 0, byteReturn, initialBytes.length, addBytes.length);
        return byteReturn;
    }

    public byte[] getStream() {
        return stream;
    }

}
