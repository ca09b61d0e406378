// Stand-in for a Facebook Graph API response: nothing is fetched, so it carries nothing.
package com.facebook;

public class GraphResponse {
}
