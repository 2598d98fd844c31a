/*
 * Static HTTP client for a remote service whose base URL can be replaced through the system
 * property sirius.rest.url. restWelcome checks that the service answers, restLogin trades
 * credentials for a token, the two info calls take that token as a parameter, and the serial calls
 * read MainForm.TOKEN instead, so that field must be set before they run. Each call builds its own
 * HttpClient, closes it, and turns any exception into a null or false result instead of throwing.
 * Every request except the service check carries the machine MAC address, as a header on GETs and
 * in the JSON body otherwise.
 */
package it.sirius.polini.rest;

import it.sirius.ui.MainForm;
import it.sirius.utils.Utils;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class Rest {
	
	//--------------------------------------------
	//
	//		Fields
	//
	//--------------------------------------------

	private static final String BASE_URL = System.getProperty("sirius.rest.url", "https://api.vendor.example");
	private static final String WELCOME_URL = BASE_URL + "/api/v2/servicecheck";
	private static final String AUTH_URL = BASE_URL + "/api/auth-token";
	private static final String CONSTRUCTOR_URL = BASE_URL + "/api/v2/get-info-constructor";
	private static final String DEALER_URL = BASE_URL + "/api/v2/get-info-dealer";
	/**
	 * The trailing slash lets the motor serial be appended as the last path segment, e.g. serial
	 * ABC gives BASE_URL + "/api/v2/serials/ABC".
	 */
	private static final String SERIALS_URL = BASE_URL + "/api/v2/serials/";

	/**
	 * GETs the record for one motor serial and returns its numero_telaio_bicicletta value trimmed
	 * of whitespace when the status is 200, otherwise null.
	 */
	public static String restGetData(String serialNumberMotor) {

		String result=null;
		CloseableHttpClient httpClient = null;
		try {

			System.out.println(SERIALS_URL + serialNumberMotor);

			HttpGet httpGet = new HttpGet(SERIALS_URL + serialNumberMotor );
			httpGet.addHeader("accept", "application/json");
			httpGet.addHeader("Authorization", "Bearer "+ MainForm.TOKEN);
			// A GET has no body, so the MAC address travels as a request header here.
			httpGet.addHeader("mac_address", getMacAddress());

			httpClient = HttpClients.createDefault();
			HttpResponse response = httpClient.execute(httpGet);
			int r = response.getStatusLine().getStatusCode();
			System.out.println("restLogin result "+result);

			String x = EntityUtils.toString(response.getEntity());
			// Drops any text before the first "{", e.g. "ok{\"a\":1}" becomes "{\"a\":1}". This
			// runs before the status check, so a reply with no "{" throws here and the method
			// returns null through the catch.
			x=x.substring(x.indexOf("{"));
			httpClient.close();
			System.out.println(x);
			if (r==200) {
				JSONObject jsonResponse = new JSONObject(x);
				// A missing key or a non-string value throws from get or the cast, and the catch
				// turns it into null.
				result = (String) jsonResponse.get("numero_telaio_bicicletta");
				result=result.trim();
			}

			httpClient.close();

		}catch(Exception e)
		{
			// closeQuietly skips a null client, which is the case when the failure came before
			// createDefault, and swallows errors raised while closing.
			HttpClientUtils.closeQuietly(httpClient);
			result=null;
		}
		return result;

	}


	/**
	 * Delegates with null assembly site and referent, so the body carries only the five basic
	 * keys.
	 */
	public static boolean restSendData(String serialNumberMotor, String codiceCliente, String telaio, String batteria, String display ) {
		return restSendData(serialNumberMotor, codiceCliente, telaio, batteria, display, null, null);
	}

	/**
	 * As above, plus assembly site and referent (omitted from the JSON when null).
	 */
	public static boolean restSendData(String serialNumberMotor, String codiceCliente, String telaio, String batteria, String display, String assemblySite, String referent ) {

		CloseableHttpClient httpClient = null;
		try {

			System.out.println(SERIALS_URL + serialNumberMotor);

			// Same per-serial URL that restGetData reads, sent with PUT; restConfirmData sends an
			// identical body with POST.
			HttpPut httpPut = new HttpPut(SERIALS_URL + serialNumberMotor );
			httpPut.addHeader("accept", "application/json");
			httpPut.addHeader("Content-Type", "application/json");
			httpPut.addHeader("Authorization", "Bearer "+ MainForm.TOKEN);
			
			httpClient = HttpClients.createDefault();
			
			JSONObject jsonRequest = new JSONObject();
			jsonRequest.put("mac_address", getMacAddress());
			jsonRequest.put("codice_cliente", codiceCliente);
			jsonRequest.put("numero_telaio_bicicletta", telaio);
			jsonRequest.put("numero_seriale_batteria", batteria);
			jsonRequest.put("numero_seriale_display", display);
			jsonRequest.put("assembly_site", assemblySite);
			jsonRequest.put("referent", referent);
			System.out.println(jsonRequest.toString());

			StringEntity entity = new StringEntity(jsonRequest.toString(), ContentType.APPLICATION_JSON);
			httpPut.setEntity(entity);
			
			HttpResponse response = httpClient.execute(httpPut);
			int result = response.getStatusLine().getStatusCode();
			System.out.println("restLogin result "+result);
			
			String x = EntityUtils.toString(response.getEntity());
			// The body is cut before the status is checked, so a reply without "{" ends in the
			// catch and returns false whatever its status.
			x=x.substring(x.indexOf("{"));
			httpClient.close();
			System.out.println(x);
			// Only exactly 200 counts as success; a 201 or 204 reply returns false.
			if (result==200)
				return true;
			else
				return false;

		}catch(Exception e)
		{
			HttpClientUtils.closeQuietly(httpClient);
			return false;
		}
	}



	/**
	 * Delegates with null assembly site and referent, leaving those keys out of the body.
	 */
	public static boolean restConfirmData(String serialNumberMotor, String codiceCliente, String telaio, String batteria, String display ) {
		return restConfirmData(serialNumberMotor, codiceCliente, telaio, batteria, display, null, null);
	}

	/**
	 * As above, plus assembly site and referent (omitted from the JSON when null).
	 */
	public static boolean restConfirmData(String serialNumberMotor, String codiceCliente, String telaio, String batteria, String display, String assemblySite, String referent ) {

		CloseableHttpClient httpClient = null;
		try {

			// POST to the same per-serial URL used by restSendData, with the same headers and body
			// fields.
			HttpPost httpPost = new HttpPost(SERIALS_URL + serialNumberMotor );
			httpPost.addHeader("accept", "application/json");
			httpPost.addHeader("Content-Type", "application/json");
			httpPost.addHeader("Authorization", "Bearer "+ MainForm.TOKEN);
			httpClient = HttpClients.createDefault();
			
			JSONObject jsonRequest = new JSONObject();
			jsonRequest.put("mac_address", getMacAddress());
			jsonRequest.put("codice_cliente", codiceCliente);
			jsonRequest.put("numero_telaio_bicicletta", telaio);
			jsonRequest.put("numero_seriale_batteria", batteria);
			jsonRequest.put("numero_seriale_display", display);
			jsonRequest.put("assembly_site", assemblySite);
			jsonRequest.put("referent", referent);
			System.out.println(jsonRequest.toString());

			StringEntity entity = new StringEntity(jsonRequest.toString(), ContentType.APPLICATION_JSON);
			httpPost.setEntity(entity);
			
			HttpResponse response = httpClient.execute(httpPost);
			int result = response.getStatusLine().getStatusCode();
			System.out.println("restLogin result "+result);
			
			String x = EntityUtils.toString(response.getEntity());
			x=x.substring(x.indexOf("{"));
			httpClient.close();
			System.out.println(x);
			if (result==200)
				return true;
			else
				return false;

		}catch(Exception e)
		{
			HttpClientUtils.closeQuietly(httpClient);
			return false;
		}
	}


	/**
	 * Returns true only when the service replies 200 and its JSON field status equals "OK"; e.g.
	 * {"status":"DOWN"} gives false, and a missing field throws and also gives false. No token or
	 * MAC address is sent.
	 */
	public static boolean restWelcome() {

		boolean result = false;
		CloseableHttpClient httpClient = null;
		try {

			httpClient = HttpClientBuilder.create().build();
			HttpGet request = new HttpGet(WELCOME_URL);
			request.addHeader("accept", "application/json");
			HttpResponse response = httpClient.execute(request);
			if (response.getStatusLine().getStatusCode() == 200) {
				// Unlike the other calls, the body here is parsed whole, with nothing cut before
				// the first "{".
				JSONObject jsonResponse = new JSONObject(EntityUtils.toString(response.getEntity()));
				httpClient.close();
				if (((String) jsonResponse.get("status")).equals("OK"))
					result = true;
			}
			httpClient.close();

		}catch(Exception e)
		{
			HttpClientUtils.closeQuietly(httpClient);
			result = false;
		}
		return result;

	}


	/**
	 * POSTs username, password and MAC address as JSON and returns the token field on status 200;
	 * any other status or failure returns null, with failures printing their stack trace.
	 */
	public static String restLogin(String username, String password) {

		String token=null;
		CloseableHttpClient httpClient = null;
		try {

			HttpPost httpPost = new HttpPost(AUTH_URL);
			httpClient = HttpClients.createDefault();


			JSONObject jsonRequest = new JSONObject();
			jsonRequest.put("username", username);
			jsonRequest.put("password", password);
			jsonRequest.put("mac_address", getMacAddress());

			StringEntity entity = new StringEntity(jsonRequest.toString(), ContentType.APPLICATION_JSON);
			httpPost.setEntity(entity);
			httpPost.addHeader("Accept", "application/json");
			httpPost.addHeader("Content-Type", "application/json");

			HttpResponse response = httpClient.execute(httpPost);
			int result = response.getStatusLine().getStatusCode();
			System.out.println("restLogin result "+result);
			// The body is read only on 200, so a non-200 reply never reaches the substring step.
			if (result==200) {
				String x = EntityUtils.toString(response.getEntity());
				x=x.substring(x.indexOf("{"));
				JSONObject jsonResponse = new JSONObject(x);
				token = (String) jsonResponse.get("token");
			}

			httpClient.close();


		}catch(Exception e)
		{
			HttpClientUtils.closeQuietly(httpClient);
			e.printStackTrace();
		}
		return token;
	}



	/**
	 * Takes the bearer token as a parameter instead of reading MainForm.TOKEN, so it works with a
	 * token just returned by restLogin.
	 */
	public static Constructor restGetInfoConstructor(String token) {
		Constructor c = null;

		CloseableHttpClient httpClient = null;
		try {

			// No Content-Type header is added; the StringEntity built below carries the JSON
			// content type.
			HttpPost httpPost = new HttpPost(CONSTRUCTOR_URL);
			httpPost.addHeader("accept", "application/json");
			httpPost.addHeader("Authorization", "Bearer "+ token);
			
			httpClient = HttpClients.createDefault();
			JSONObject jsonRequest = new JSONObject();
			jsonRequest.put("mac_address", getMacAddress());

			StringEntity entity = new StringEntity(jsonRequest.toString(), ContentType.APPLICATION_JSON);
			httpPost.setEntity(entity);
			System.out.println(httpPost.toString());
			
			HttpResponse response = httpClient.execute(httpPost);
			int result = response.getStatusLine().getStatusCode();
			System.out.println("restLogin result "+result);
			if (result==200) {
				String x = EntityUtils.toString(response.getEntity());
				System.out.println(x);
				x=x.substring(x.indexOf("{"));
				JSONObject jsonResponse = new JSONObject(x);
				// All three keys, spelled with spaces and capitals, must hold strings; otherwise
				// get or the cast throws and the method returns null.
				c = new Constructor((String) jsonResponse.get("Client code"), (String) jsonResponse.get("Business name"), (String) jsonResponse.get("Brand name"));
			}

			httpClient.close();


		}catch(Exception e)
		{
			HttpClientUtils.closeQuietly(httpClient);
			e.printStackTrace();
		}
		return c;
	}

	/**
	 * Same request shape as restGetInfoConstructor, sent to the dealer URL and mapped to a Dealer.
	 */
	public static Dealer restGetInfoDealer(String token) {
		Dealer c = null;

		CloseableHttpClient httpClient = null;
		try {

			HttpPost httpPost = new HttpPost(DEALER_URL);
			httpPost.addHeader("accept", "application/json");
			httpPost.addHeader("Authorization", "Bearer "+ token);
			
			httpClient = HttpClients.createDefault();
			JSONObject jsonRequest = new JSONObject();
			jsonRequest.put("mac_address", getMacAddress());

			StringEntity entity = new StringEntity(jsonRequest.toString(), ContentType.APPLICATION_JSON);
			httpPost.setEntity(entity);
			System.out.println(httpPost.toString());
			
			HttpResponse response = httpClient.execute(httpPost);
			int result = response.getStatusLine().getStatusCode();
			System.out.println("restLogin result "+result);
			
			if (result==200) {
				
				String x = EntityUtils.toString(response.getEntity());
				System.out.println(x);
				x=x.substring(x.indexOf("{"));
				JSONObject jsonResponse = new JSONObject(x);
				// All six keys must be present string values, or the method returns null through
				// the catch.
				c = new Dealer((String) jsonResponse.get("Client code"), (String) jsonResponse.get("Business name"), (String) jsonResponse.get("Address"), (String) jsonResponse.get("Phone"), (String) jsonResponse.get("Referent"), (String) jsonResponse.get("Expiration date"));
			
			}

			httpClient.close();


		}catch(Exception e)
		{
			HttpClientUtils.closeQuietly(httpClient);
			e.printStackTrace();
		}
		return c;
	}

	/**
	 * Single point through which every request obtains the MAC address.
	 */
	private static String getMacAddress() {
		return Utils.getMacAddress();
	}

	/**
	 * Performs the same request and parsing as restGetData and returns the same trimmed value; it
	 * also prints the stack trace on failure.
	 */
	public static String restGetNumberTelaio(String serialNumberMotor) {

		String result=null;
		CloseableHttpClient httpClient = null;
		try {

			System.out.println(SERIALS_URL + serialNumberMotor);

			HttpGet httpGet = new HttpGet(SERIALS_URL + serialNumberMotor );
			httpGet.addHeader("accept", "application/json");
			httpGet.addHeader("Authorization", "Bearer "+ MainForm.TOKEN);
			httpGet.addHeader("mac_address", getMacAddress());

			httpClient = HttpClients.createDefault();
			HttpResponse response = httpClient.execute(httpGet);
			int r = response.getStatusLine().getStatusCode();
			System.out.println("restLogin result "+result);

			String x = EntityUtils.toString(response.getEntity());
			x=x.substring(x.indexOf("{"));
			httpClient.close();
			System.out.println(x);
			if (r==200) {
				JSONObject jsonResponse = new JSONObject(x);
				result = (String) jsonResponse.get("numero_telaio_bicicletta");
				result=result.trim();
			}

			httpClient.close();

		}catch(Exception e)
		{
			HttpClientUtils.closeQuietly(httpClient);
			e.printStackTrace();
			result=null;
		}
		return result;
	}

}
