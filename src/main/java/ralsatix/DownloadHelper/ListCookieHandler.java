package ralsatix.DownloadHelper;

import java.net.CookieManager;

/**<p>
 * cookie handler keeping the cookies that responses set in a list<br>
 * and handing them back to later requests to the same host and path, expired ones dropped<br>
 */
public class ListCookieHandler extends CookieManager
{
}
