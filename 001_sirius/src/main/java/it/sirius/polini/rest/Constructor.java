/*
 * Immutable holder for the client code, business name and brand name that
 * Rest.restGetInfoConstructor copies, as received, from the JSON reply to the constructor-info
 * request.
 */
package it.sirius.polini.rest;

public class Constructor {

    //--------------------------------------------
    //
    //		Fields
    //
    //--------------------------------------------
    
    public final String clientCode;
    public final String businnessName;
    public final String brandName;


    //--------------------------------------------
    //
    //		Constructor
    //
    //--------------------------------------------

    public Constructor(String clientCode, String businnessName, String brandName) {
        this.clientCode = clientCode;
        this.businnessName = businnessName;
        this.brandName = brandName;
    }

}
