package com.lorlania.eclipse.views;

import com.lorlania.eclipse.Activator;
import com.lorlania.eclipse.LorlaniaPluginState;
import com.lorlania.eclipse.models.ReportComparisonBundle;
import com.lorlania.eclipse.reports.ReportBridgeMessage;
import com.lorlania.eclipse.reports.ReportHostTheme;
import com.lorlania.eclipse.reports.ReportHtmlBuilder;
import com.lorlania.eclipse.services.SourceNavigator;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

public class ReportComparisonView extends ViewPart {
    private final ReportHtmlBuilder htmlBuilder = new ReportHtmlBuilder();
    private Browser browser;
    private SourceNavigator sourceNavigator;
    /**
     * Cleared by createBrowser when the Edge engine cannot be created; open then shows a notice
     * instead of the comparison page.
     */
    private boolean frontendCapableBrowser = true;
    private ReportHostTheme theme = ReportHostTheme.fallback();

    @Override
    public void createPartControl(Composite parent) {
        // The theme is read from the parent before any page is built so that open can hand the
        // host colours to the HTML builder.
        theme = ReportHostTheme.from(parent);
        browser = createBrowser(parent);
        // Exposes a global JavaScript function to the page. Only the first argument is read,
        // turned into a string with String.valueOf, and the call returns null to the script.
        new BrowserFunction(browser, "lorlaniaEclipseBridge") {
            @Override
            public Object function(Object[] arguments) {
                if (arguments.length > 0) {
                    handleBridgePayload(String.valueOf(arguments[0]));
                }
                return null;
            }
        };
        browser.addLocationListener(new LocationAdapter() {
            @Override
            public void changing(LocationEvent event) {
                if (event.location.startsWith("lorlania://message")) {
                    // Cancelling the navigation keeps the current page loaded, since the URL only
                    // carries a message.
                    event.doit = false;
                    handleBridgeMessage(event.location);
                }
            }
        });
        browser.setText("<html><body style=\"font-family:sans-serif;padding:24px\"><h1>Crypto Report Compare</h1><p>Select two completed reports to compare.</p></body></html>");
    }

    public void open(ReportComparisonBundle bundle, SourceNavigator navigator) {
        // Replaced on every call, so bridge requests use whichever navigator the most recent open
        // supplied.
        sourceNavigator = navigator;
        if (!frontendCapableBrowser) {
            browser.setText(htmlBuilder.missingModernBrowserHtml());
            return;
        }
        LorlaniaPluginState state = Activator.getDefault().state();
        try {
            Path html = htmlBuilder.writeComparisonHtml(state.pluginRoot(), state.stateDirectory(), bundle, theme);
            browser.setUrl(state.reportHost().urlFor(html));
        } catch (IOException exception) {
            browser.setText("<html><body style=\"font-family:sans-serif;padding:24px\"><h1>Unable to open comparison</h1><p>" + exception.getMessage() + "</p></body></html>");
        }
    }

    @Override
    public void setFocus() {
        browser.setFocus();
    }

    private void handleBridgeMessage(String location) {
        // 8 is the length of the payload= marker, so everything after it is URL-decoded as UTF-8
        // and handled like a direct bridge call.
        handleBridgePayload(URLDecoder.decode(location.substring(location.indexOf("payload=") + 8), StandardCharsets.UTF_8));
    }

    private void handleBridgePayload(String payload) {
        // Only openSource messages act here and every other type is dropped. A missing or
        // non-numeric line falls back to 1, and requests that arrive before the first open find no
        // navigator and are ignored.
        if (!"openSource".equals(extract(payload, "type"))) {
            return;
        }
        String file = extract(payload, "file");
        int line = number(extract(payload, "line"), 1);
        if (sourceNavigator != null) {
            sourceNavigator.openSource(file, line);
        }
    }

    private String extract(String message, String key) {
        return ReportBridgeMessage.field(message, key);
    }

    private int number(String value, int fallback) {
        try {
            // Integer.parseInt throws NumberFormatException for null as well as for text such as
            // 12a, so both give the fallback.
            return Integer.parseInt(value);
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    private Browser createBrowser(Composite parent) {
        try {
            // SWT throws SWTError when the Edge engine is unavailable. The default engine is used
            // instead, and the flag marks it as unable to run the report page.
            return new Browser(parent, SWT.EDGE);
        } catch (SWTError error) {
            frontendCapableBrowser = false;
            return new Browser(parent, SWT.NONE);
        }
    }
}
