package app.settings;

import app.settings.pages.BackupPage;
import app.settings.pages.GeneralSettingsPage;
import app.settings.pages.InfoSettingsPage;
import app.settings.pages.LightroomPage;
import app.settings.pages.ObsSettings;
import app.settings.pages.PhilipsHueSettings;
import app.settings.pages.PhotoshopPage;
import app.settings.pages.SecuritySettings;
import app.settings.pages.SettingsPage;
import app.settings.pages.TwitchPage;
import app.settings.pages.VisualPage;
import app.settings.pages.XSplitPage;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Singleton holding the ordered list of settings pages and tracking which page is active.
 */
public class SettingsRegistry
{
    /**
     * The items list
     */
    ArrayList<SettingsPage> items = new ArrayList<>();

    /**
     * The default page
     */
    private SettingsPage defaultHandler = null;

    /**
     * The active page
     */
    private SettingsPage activeHandler = null;

    /**
     * To check if populated already
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * The instance
     */
    private static volatile SettingsRegistry instance;

    /**
     * Constructor
     */
    private SettingsRegistry() { }

    /**
     * Gets the instance
     *
     * @return instance
     */
    public static SettingsRegistry getInstance()
    {
        // The instance is populated before it is published; the flag in populate keeps the page
        // list from being built twice.
        if (instance == null)
        {
            synchronized (SettingsRegistry.class)
            {
                if (instance == null)
                {
                    SettingsRegistry registry = new SettingsRegistry();
                    registry.populate();
                    instance = registry;
                }
            }
        }

        return instance;
    }

    /**
     * Populates the items
     */
    public void populate()
    {
        // Only the first call creates the pages; the General page is both the default and the
        // first entry. Later calls leave the page list intact.
        if (initialized.compareAndSet(false, true))
        {
            defaultHandler = new GeneralSettingsPage();
            items.add(defaultHandler);
            items.add(new SecuritySettings());
            items.add(new VisualPage());
            items.add(new BackupPage());
            items.add(new InfoSettingsPage());
            items.add(new ObsSettings());
            items.add(new TwitchPage());
            items.add(new XSplitPage());
            items.add(new PhotoshopPage());
            items.add(new LightroomPage());
            items.add(new PhilipsHueSettings());
        }
    }

    /**
     * Gets the items
     *
     * @return list of items
     */
    public ArrayList<SettingsPage> getItems()
    {
        // Hands out the live list, so changes by callers affect the registry.
        return items;
    }

    /**
     * Returns the default handler
     *
     * @return handler
     */
    public SettingsPage getDefaultHandler()
    {
        return defaultHandler;
    }

    /**
     * Returns the active page, or the default one when none is set
     *
     * @return page
     */
    public SettingsPage getActiveHandler()
    {
        // With no active page chosen, the default page stands in.
        if (activeHandler != null)
        {
            return activeHandler;
        }

        return defaultHandler;
    }

    /**
     * Sets the active handler
     *
     * @param page the page
     */
    public void setActiveHandler(SettingsPage page)
    {
        activeHandler = page;
    }
}
