/*
 * Maps each supported character set to two numeric printer codes and a Java charset name.
 * TextDocument encodes text with codeName, and instance finds an entry by that name.
 */
package com.belreza.rcampo2.hardware.printers.definitions;

public enum CharacterCode {
    IBM858(1, 19, "IBM00858"), //ASCII Extendido Multilingüe Occidental
    CP1252(0, 2, "windows-1252"), //Latino 1
    IBM437(0, 2, "IBM437");//US United States

    public int code;
    public int internationalCharacterCode;
    public byte codeByte;
    public byte internationalCharacterCodeByte;
    public String codeName;


    /**
     * The first argument is the international character code and the second is the code page, so
     * IBM858(1, 19, ...) gives internationalCharacterCode 1 and code 19.
     */
    CharacterCode(int iCode, int code, String codeName) {
        this.code = code;
        this.codeByte = (byte) (code & 0xFF);
        this.codeName = codeName;

        this.internationalCharacterCode = iCode;
        this.internationalCharacterCodeByte = (byte) (internationalCharacterCode & 0xFF);
    }

    public static CharacterCode instance(String codeName) {
        CharacterCode[] characterCodes = values();
        for (int i = 0; i < characterCodes.length; i++) {
            // Matching ignores case. An unknown name returns null, so callers must check the
            // result.
            if (characterCodes[i].codeName.equalsIgnoreCase(codeName)) {
                return characterCodes[i];
            }
        }
        return null;
    }

}
