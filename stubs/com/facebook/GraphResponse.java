/*
 * Stand-in for a Facebook Graph API response (a sign-in service, not rebuilt here).
 */
package com.facebook;

public class GraphResponse
{
    GraphResponse() {}
}
