/*
 * Starts the web app from its webapp directory in an embedded Jetty, once for the class, and
 * drives it over HTTP. A browser login gets an auto-submitting signed POST form, an ECP login gets
 * a signed SOAP envelope, and posted or SOAP responses redirect to the relay state. The request
 * helper stores the body, Location and content type of the last response in fields that each test
 * reads right after its call.
 */
package org.n52.security.authentication.saml2.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.n52.security.authentication.AuthenticationService;
import org.n52.security.authentication.Credential;
import org.n52.security.authentication.saml2.SAML2AssertionCredential;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.xml.util.Base64;

/**
 * The service provider's jobs, through the web app as web.xml joins it.
 */
public class ServiceProviderWebAppTest {

    /**
     * PAOS header value naming the PAOS version and the ECP service in single quotes; tests derive
     * the quoted and other-service variants from it.
     */
    private static final String PAOS = "ver='urn:liberty:paos:2003-08';'urn:oasis:names:tc:SAML:2.0:profiles:SSO:ecp'";

    private static final String RETURN_URL = "http://localhost:8080/app";

    /**
     * Minimal unsigned assertion using the saml prefix, which only parses inside samlResponse,
     * where that prefix is declared.
     */
    private static final String ASSERTION = "<saml:Assertion ID=\"_a\" Version=\"2.0\" IssueInstant=\"2026-01-01T00:00:00Z\">"
            + "<saml:Issuer>http://localhost:8081/idp</saml:Issuer></saml:Assertion>";

    private static Server s_server;

    private String m_body;
    private String m_location;
    private String m_contentType;

    @BeforeClass
    public static void startWebApp() throws Exception {
        // Port 0 lets the system pick a free port, which request reads back from the connector.
        s_server = new Server(0);
        WebAppContext webApp = new WebAppContext("src/main/webapp", "/");
        // Parent loader priority lets the web app use the test classpath, and failing on startup
        // exceptions turns a listener failure into a failed test setup.
        webApp.setParentLoaderPriority(true);
        webApp.setThrowUnavailableOnStartupException(true);
        s_server.setHandler(webApp);
        s_server.start();
    }

    @AfterClass
    public static void stopWebApp() throws Exception {
        s_server.stop();
    }

    @Test
    public void loginAnswersWithAutoPostingFormToIdp() throws Exception {
        assertEquals(200, request("GET", "/login?returnURL=" + URLEncoder.encode(RETURN_URL, "UTF-8"), null, null, null));
        // The form escapes colons and slashes as character references, so they are restored before
        // the URLs are matched.
        String html = m_body.replace("&#x3a;", ":").replace("&#x2f;", "/");
        assertTrue(html.contains("onload=\"document.forms[0].submit()\""));
        assertTrue(html.contains("action=\"http://localhost:8081/idp/SSO/POST\""));
        assertTrue(html.contains("name=\"RelayState\" value=\"" + RETURN_URL + "\""));
        // Pulls the value of the SAMLRequest field out of the form and Base64-decodes it into the
        // AuthnRequest XML.
        String samlRequest = new String(Base64.decode(html.replaceAll("(?s).*name=\"SAMLRequest\" value=\"([^\"]*)\".*", "$1")),
                                        "UTF-8");
        assertTrue(samlRequest.contains("AssertionConsumerServiceURL=\"http://localhost:8080/acs/POST\""));
        assertTrue(samlRequest.contains("<ds:SignatureValue>"));
    }

    @Test
    public void loginWithPaosHeadersAnswersWithSoapEnvelope() throws Exception {
        // An Accept header listing the PAOS media type, plus a PAOS header naming ECP, selects the
        // SOAP answer even though text/html is also accepted.
        assertEquals(200, request("GET", "/login?returnURL=" + RETURN_URL, "text/html; application/vnd.paos+xml", PAOS, null));
        assertTrue(m_contentType.startsWith("text/xml"));
        int paosRequest = m_body.indexOf("<paos:Request");
        int ecpRequest = m_body.indexOf("<ecp:Request");
        int relayState = m_body.indexOf(">" + RETURN_URL + "</ecp:RelayState>");
        // All three must be present and in this order: the PAOS header block, then the ECP
        // request, then the relay state.
        assertTrue(0 < paosRequest && paosRequest < ecpRequest && ecpRequest < relayState);
        assertTrue(m_body.contains("responseConsumerURL=\"http://localhost:8080/acs/ECP\""));
        assertTrue(m_body.contains("Destination=\"http://localhost:8081/idp/SSO/SOAP\""));
        assertTrue(m_body.contains("<ds:SignatureValue>"));

        // The same service in double quotes with an extra option appended must still select the
        // SOAP answer.
        String quotedWithOption =
                PAOS.replace('\'', '"') + ",\"urn:oasis:names:tc:SAML:2.0:profiles:SSO:ecp:2.0:WantAuthnRequestsSigned\"";
        assertEquals(200, request("GET", "/login?returnURL=" + RETURN_URL, "application/vnd.paos+xml", quotedWithOption, null));
        assertTrue(m_contentType.startsWith("text/xml"));
    }

    @Test
    public void loginRules() throws Exception {
        // Without returnURL the login answers with a server error.
        assertEquals(500, request("GET", "/login", null, null, null));

        // A PAOS header naming another service falls back to the HTML POST form.
        String otherService = PAOS.replace("SSO:ecp", "SSO:other");
        assertEquals(200, request("GET", "/login?returnURL=" + RETURN_URL, "application/vnd.paos+xml", otherService, null));
        assertTrue(m_body.contains("name=\"SAMLRequest\""));
    }

    @Test
    public void postedResponseRedirectsToRelayState() throws Exception {
        assertEquals(303, postResponse(RETURN_URL, ASSERTION));
        assertEquals(RETURN_URL, m_location);

        // Two assertions in one response, or a relay state on another host, are both rejected with
        // 500.
        assertEquals(500, postResponse(RETURN_URL, ASSERTION + ASSERTION.replace("_a", "_b")));
        assertEquals(500, postResponse("http://elsewhere.example.org/app", ASSERTION));
    }

    @Test
    public void soapResponseFromEcpClientRedirectsToRelayState() throws Exception {
        // ECP clients send the relay state as an ECP SOAP header and the Response in the body.
        String envelope = "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Header>"
                + "<ecp:RelayState xmlns:ecp=\"urn:oasis:names:tc:SAML:2.0:profiles:SSO:ecp\" S:mustUnderstand=\"1\""
                + " S:actor=\"http://schemas.xmlsoap.org/soap/actor/next\">" + RETURN_URL + "</ecp:RelayState>"
                + "</S:Header><S:Body>" + samlResponse(ASSERTION) + "</S:Body></S:Envelope>";
        assertEquals(303, request("POST", "/acs/ECP", null, null, envelope));
        assertEquals(RETURN_URL, m_location);
    }

    @Test
    public void loginContextHoldsConsumedCredential() {
        // Calls login directly, without HTTP, to check that the consumed credential ends up in the
        // subject's public credentials.
        AssertionConsumerService service = new AssertionConsumerService();
        service.setAuthenticationService(new AuthenticationService());
        Credential credential =
                new SAML2AssertionCredential((Assertion)new OpenSAML().buildObject(Assertion.DEFAULT_ELEMENT_NAME));

        assertTrue(service.login(new ConsumptionContext(null, credential, RETURN_URL))
                          .getSubject().getPublicCredentials().contains(credential));
    }

    private int postResponse(String relayState, String assertions) throws Exception {
        // Form-encodes the relay state and the Base64 of the Response, as the HTTP-POST binding
        // sends them.
        return request("POST", "/acs/POST", null, null,
                       "RelayState=" + URLEncoder.encode(relayState, "UTF-8") + "&SAMLResponse="
                               + URLEncoder.encode(Base64.encodeBytes(samlResponse(assertions).getBytes("UTF-8")), "UTF-8"));
    }

    private String samlResponse(String assertions) {
        return "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\""
                + " xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"_r\" Version=\"2.0\""
                + " IssueInstant=\"2026-01-01T00:00:00Z\">" + assertions + "</samlp:Response>";
    }

    private int request(String method, String path, String accept, String paos, String body) throws Exception {
        URL url = new URL("http://localhost:" + ((ServerConnector)s_server.getConnectors()[0]).getLocalPort() + path);
        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        connection.setRequestMethod(method);
        // Redirects are not followed, so the 303 status and its Location header can be checked.
        connection.setInstanceFollowRedirects(false);
        if (accept != null)
            connection.setRequestProperty("Accept", accept);
        if (paos != null)
            connection.setRequestProperty("PAOS", paos);
        if (body != null) {
            connection.setDoOutput(true);
            // A body starting with "<" goes out as the PAOS media type, and any other body as form
            // data.
            connection.setRequestProperty("Content-Type", body.startsWith("<") ? "application/vnd.paos+xml"
                                                                                : "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
        }
        int status = connection.getResponseCode();
        // For status 400 and above the input stream is unavailable, so the body is read from the
        // error stream.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1; b = in.read())
            content.write(b);
        m_body = content.toString("UTF-8");
        m_location = connection.getHeaderField("Location");
        m_contentType = connection.getContentType();
        return status;
    }

}
