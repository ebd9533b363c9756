/*
 * Collects the choices made during onboarding and turns them into files and preferences when apply
 * is called. The step views write into it: language name, selected preset ids and the back-button
 * flag. apply then sets the locale and language preference, writes a starter page file for each
 * selected id, reloads the pages and stores the remaining preferences. A page may be seeded from a
 * bundled JSON layout and icon zip, and the pages are linked through go-to buttons.
 */
package app.onboarding;

import app.action.GoToPageAction;
import app.core.controls.AppPaths;
import app.core.dialogs.Dialogs;
import app.core.model4.Page;
import app.core.pages.PageManager;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.main.MainStage;
import app.util.FileUtil;
import app.util.LocaleUtils;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class OnboardingSettings {
	/**
	 * Holds a display name such as "English" rather than a code; apply converts it with
	 * LocaleUtils.localeForName.
	 */
	private String language = null;
	/**
	 * Preset ids in selection order; the first becomes the main page.
	 */
	private ArrayList<Integer> selectedPages = new ArrayList<Integer>();
	private boolean alwaysConnectObs = false;
	private boolean createBackButtons = false;
	private int stepIndex = 0;

	public OnboardingSettings() {
		
	}
	
	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public void addSelectedPage(Integer id) {
		selectedPages.add(id);
	}

	public void clearSelectedPages() {
		selectedPages.clear();
	}

	public boolean isCreateBackButtons() {
		return createBackButtons;
	}

	public void setCreateBackButtons(boolean createBackButtons) {
		this.createBackButtons = createBackButtons;
	}

	/**
	 * The locale is set before the pages are created, so notification texts raised during creation
	 * use the chosen language; reload runs after creation so PageManager sees the new files.
	 */
	public void apply() {
		String localeTag = LocaleUtils.localeForName(language).toLanguageTag();
		Messages.defaultLocale = LocaleUtils.localeForName(language);
		Pref.getInstance().setLanguage( localeTag ); // Set language preference immediately
		
		createStarterPages();
		PageManager.getInstance().reload();
		Pref.getInstance().setObsAutoConnect(alwaysConnectObs);
		Pref.getInstance().setAutoCreateBackButtons(createBackButtons);
	}

	
	public void createStarterPages() {
		int numPages = selectedPages.size();
		System.out.println("Creating Starter Pages : "+numPages);
		// With an empty list, no preset pages are made: the pages are reloaded and PageManager
		// writes a plain main page under the main file name.
		if (numPages ==0) {
			PageManager.getInstance().reload();
			PageManager.getInstance().createPage("(main)", new File(AppPaths.getPagesFolder() + AppPaths.mainFileName));
			return;
		}
		
		
		// nextIndex is i+2 because page names count from 1 and point at the following entry: with
		// ids [1,4,3] the main page gets 2 and links to "TP Generate Page 2"; later pages receive
		// 3 and -1 but, not being main, link back to main instead.
		for(int i=0;i<selectedPages.size();i++) {
			int nextIndex = -1;
			if (i < selectedPages.size()-1) {
				nextIndex = i+2;
			}
			if (i==0) {
				createStarterPage("(main)", selectedPages.get(i), nextIndex);
			} else {
				createStarterPage("TP Generate Page "+(i+1), selectedPages.get(i), nextIndex);
			}
		}		
	}
	
	
	
	private void createStarterPage(String pageName, Integer pageType, int nextIndex) {		
		Page startPage = new Page();
		String filenameRest = File.separator + pageName +".tml";
		
		String pagesFolder = AppPaths.getPagesFolder();
		String path = pagesFolder + filenameRest;
		
		File pageFile = new File(path);
		// An existing file is never overwritten: the user is notified, and neither icons nor the
		// page are written.
		if (pageFile.exists()) {
			Dialogs.showNotification(Messages.getMessage("OnboardingModel.title_page_already_exists"), Messages.getMessage("OnboardingModel.body_page_already_exists"));
			return;
		}
		String iconFile = "";
		String jsonFile = "";
		
		// Ids outside 1 to 6, such as 0 for the empty preset, leave both names blank, so no icons
		// are extracted and the page takes the plain setup branch.
		switch (pageType) {
			case 1 : 
				iconFile = "fp_obs.png";
				jsonFile = "fp_obs.json";
				break;
			case 2 :
				iconFile = "fp_slobs.png";
				jsonFile = "fp_slobs.json";
				break;
			case 3 :
				iconFile = "fp_ps.png";
				jsonFile = "fp_photoshop.json";
				break;
			case 4 : 
				iconFile = "fp_win.png";
				jsonFile =  "fp_win.json";
				break;
			case 5 :
				iconFile = "fp_xs.png";				
				jsonFile = "fp_xsplit.json";
				break;
			case 6 :
				iconFile = "fp_as.png";				
				jsonFile = "fp_aseprite.json";
				break;
				
		}
		if (!iconFile.isBlank()) {
			extractIconPack(iconFile);
		}
		if (!jsonFile.isBlank()) {
			startPage.setupPage(pageName, new File(AppPaths.getPagesFolder() + File.separator + pageName + ".tml"), false);

			InputStream i = this.getClass().getResourceAsStream("/resources/" + jsonFile);
			startPage.loadFromJson(FileUtil.readStreamText(i), true);
		} else {
			startPage.setupPage(pageName, new File(AppPaths.getPagesFolder() + File.separator + pageName + ".tml"), true);
		}
		String targetFile = null;
		if (nextIndex >-1) {
			targetFile = "TP Generate Page "+nextIndex;
		}
		// The button at (3, 1) is reset on every page; on main it becomes a black go-to button
		// only when a next page exists, so with a single selection it stays at its defaults.
		if (pageName.contains("(main)") ){
			startPage.getButton(3, 1).resetToDefaults(3, 1, null);
			if (targetFile != null && !targetFile.isEmpty()) {
				startPage.getButton(3, 1).setTransparentBackground(false);
				startPage.getButton(3, 1).setBackgroundStart(Color.BLACK);
				startPage.getButton(3, 1).setBackgroundEnd(Color.BLACK);
				startPage.getButton(3, 1).setTextColor(Color.WHITE);
				startPage.getButton(3, 1).setTitle("Go to\n"+targetFile);
				GoToPageAction goTo = new GoToPageAction();
				goTo.setPageName(File.separator + targetFile + ".tml");
				startPage.getButton(3, 1).addPressAction(goTo);
			}
			
		} else {
			// Every page other than main gets a link back to the main file, whatever nextIndex
			// holds.
			startPage.getButton(3, 1).resetToDefaults(3, 1, null);
			startPage.getButton(3, 1).setTransparentBackground(false);
			startPage.getButton(3, 1).setBackgroundStart(Color.BLACK);
			startPage.getButton(3, 1).setBackgroundEnd(Color.BLACK);
			startPage.getButton(3, 1).setTextColor(Color.WHITE);
			startPage.getButton(3, 1).setTitle("Go to\nMain\nPage");
			GoToPageAction goMain = new GoToPageAction();	
			goMain.setPageName(AppPaths.mainFileName);
			startPage.getButton(3, 1).addPressAction(goMain);
		}
		
		
		startPage.setTitle(pageName);
		startPage.save();
	}
	
	// Unpacks a bundled icon zip into the icons folder.
	private void extractIconPack(String filename) {
		// The classpath stream is tried first, then the resource URL opened as a plain file; if
		// neither exists, nothing is written.
		InputStream inputStream = MainStage.class.getResourceAsStream("/resources/"+filename);
		if (inputStream == null) {
			java.net.URL iconsUrl = MainStage.class.getResource("/resources/"+filename);
			File iconsZip = iconsUrl == null ? null : new File(iconsUrl.getFile());
			if (iconsZip == null || !iconsZip.exists()) {
				return;
			}
			try {
				inputStream = new FileInputStream(iconsZip);
			} catch (FileNotFoundException e) {
			}
		}
		
		if (inputStream != null) {
			File folder = new File(AppPaths.getIconsFolder());
			// Each entry is written into the icons folder under its zip entry name, replacing any
			// file of that name.
			folder.mkdirs();
			
			int size;
			byte[] buffer = new byte[1024];
			
			try {
				ZipInputStream zis = new ZipInputStream(inputStream);
				ZipEntry ze = zis.getNextEntry();

				while(ze!=null){
					String fileName = ze.getName();
					File newFile = new File(folder + File.separator + fileName);

					FileOutputStream fos = new FileOutputStream(newFile);
							
					while ((size = zis.read(buffer)) > 0) {
						fos.write(buffer, 0, size);
					}
					fos.close();   
					zis.closeEntry();
					ze = zis.getNextEntry();
				}
				zis.closeEntry();
				zis.close();
				inputStream.close();
			} catch (IOException e) {
				// An I/O error stops extraction part way; files already written stay, and the
				// error text is shown to the user.
				Dialogs.showInfo(Messages.getMessage("MainFrame.Message_importing_icon_packs_error_prefix")+e.getMessage());
				e.printStackTrace();
			}
		}
		try {
			inputStream.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Prints the collected choices; selected ids [1, 4] print as "1, 4, " with a trailing
	 * separator.
	 */
	public void logState() {
		System.out.println("");
		System.out.println("------- Step: "+stepIndex+" -----------------------------------");
		System.out.println("");
		System.out.println("Language: "+language);
		String list = "";
		for(Integer i : selectedPages) {
			list = list + i+", ";
		}
		System.out.println("Selected Pages: "+list);
		System.out.println("");
		System.out.println("Always connect OBS: "+alwaysConnectObs);
		System.out.println("Create Back buttons: "+createBackButtons);
		System.out.println("");
	}
}
