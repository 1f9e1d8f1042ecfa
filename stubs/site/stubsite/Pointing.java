// Part of the stand-in site: points a run of the app at it (domain settings, proxy, Ion's domain list).
package stubsite;

import android.content.Context;
import android.net.Uri;

import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.Headers;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.loader.AsyncHttpRequestFactory;

import ru.talrolor.kino.hd.Helpers.Settings;

/**
 * Points a run at the stand-in site without editing the app: the domain settings name the site,
 * the platform HTTP proxy is the site (so the title lookup's http://visearch.info/... arrives there
 * as an absolute-form request; 127.* stays direct by the default non-proxy hosts), and Ion's
 * default instance sends the remote domain list's https://raw.githubusercontent.com/... request to
 * the site's /api/domains.json, query kept. Ion sends a typed query (new_search, SearchFilmix) as raw
 * UTF-8 and spaces in the request line, which real servers take but the JDK server of the site
 * rejects; such addresses go percent-encoded, which names the same resource.
 */
public final class Pointing {
    private Pointing() {
    }

    public static void at(Context ctx, Site site) {
        Settings.DEFAULT_FILMIX_DOMAIN.set(ctx, site.base());
        Settings.DEFAULT_KODIK_DOMAIN.set(ctx, site.base());
        Settings.DEFAULT_ZONA_DOMAIN.set(ctx, site.base());
        Settings.DEFAULT_HDGO_DOMAIN.set(ctx, site.base());
        Settings.DEFAULT_VIDEOFRAME_DOMAIN.set(ctx, site.base());
        Uri base = Uri.parse(site.base());
        System.setProperty("http.proxyHost", base.getHost());
        System.setProperty("http.proxyPort", String.valueOf(base.getPort()));
        Ion.Config config = Ion.getDefault(ctx).configure();
        AsyncHttpRequestFactory inner = config.getAsyncHttpRequestFactory();
        // A second call (next test, new site) replaces the earlier redirect instead of stacking it.
        if (inner instanceof ToSite) inner = ((ToSite) inner).inner;
        config.setAsyncHttpRequestFactory(new ToSite(inner, site.base()));
    }

    private static final class ToSite implements AsyncHttpRequestFactory {
        final AsyncHttpRequestFactory inner;
        final String base;

        ToSite(AsyncHttpRequestFactory inner, String base) {
            this.inner = inner;
            this.base = base;
        }

        @Override
        public AsyncHttpRequest createAsyncHttpRequest(Uri uri, String method, Headers headers) {
            if (!uri.toString().matches("[\\x21-\\x7e]*")) uri = Uri.parse(Uri.encode(uri.toString(), ":/?#[]@!$&'()*+,;=%"));
            if ("raw.githubusercontent.com".equals(uri.getHost())) {
                String query = uri.getEncodedQuery();
                uri = Uri.parse(base + "/api/domains.json" + (query == null ? "" : "?" + query));
                if (headers != null) headers.set("Host", uri.getEncodedAuthority());
            }
            return inner.createAsyncHttpRequest(uri, method, headers);
        }
    }
}
