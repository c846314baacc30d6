/*
 * Stand-in for CountryCodePicker's Country (not served): a country and its phone code.
 */
package com.rilixtech;

public class Country {
    private final String phoneCode;
    private final String name;

    public Country(String phoneCode, String name) {
        this.phoneCode = phoneCode;
        this.name = name;
    }

    /**
     * The country calling code without "+", for example "44".
     */
    public String getPhoneCode() {
        return phoneCode;
    }

    public String getName() {
        return name;
    }
}
