/*
 * Immutable holder for the six dealer fields that Rest.restGetInfoDealer copies from its JSON
 * reply; every value, including the expiration date, is kept as the raw string with no parsing.
 */
package it.sirius.polini.rest;

public class Dealer {
	//--------------------------------------------
	//
	//		Fields
	//
	//--------------------------------------------

	public final String CLIENT_CODE;
	public final String BUSINESS_NAME;
	public final String ADDRESS;
	public final String PHONE;

	public final String REFERENT;
	public final String EXPIRATION_DATE;


	//--------------------------------------------
	//
	//		Constructor
	//
	//--------------------------------------------

	public Dealer(String clientCode, String businnessName, String address, String phone, String referent, String expirationDate) {
		CLIENT_CODE = clientCode;
		BUSINESS_NAME = businnessName;
		ADDRESS = address;
		PHONE = phone;
		REFERENT = referent;
		EXPIRATION_DATE = expirationDate;
	}
	
}
