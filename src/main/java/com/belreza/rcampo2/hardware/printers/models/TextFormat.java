package com.belreza.rcampo2.hardware.printers.models;

import com.belreza.rcampo2.lib.util.TextUtil;

public class TextFormat {

    public String title;
    public int width;

    public TextFormat(String title, double width) {
        this.title=title;
        this.width= (int) Math.round(width);
    }

    public String getTitle(){
        return TextUtil.truncateOrAddSpace(title,width);
    }

    public String parse(String v){
        /*Add to the string necessary spaces in head or tail according to character=cell width*/
        return TextUtil.truncateOrAddSpace(v,width);
    }

}
