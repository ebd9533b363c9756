/*
 * Builds one HTML overview page of the app's actions from Java source files. writeOverview walks a
 * source folder through collectActions, which turns each loadable file into one or more Action
 * entries. It sorts them and emits a category heading whenever the category changes, followed by
 * one block per action from actionHtml. pageHeader and pageFooter wrap that content, and the
 * result is written only when the target docs folder exists.
 */
package app.util;

import app.action2.Action;
import app.action2.Faq;
import app.action2.Param;
import app.core.controls.AppPaths;

import com.google.common.base.Charsets;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.io.FileUtils;

public class DocsGenerator
{
	/**
	 * Returns quietly when either the marker source file or the output folder is missing. Write
	 * failures are printed and not rethrown, so callers never see an exception from this method.
	 */
	public static void writeOverview()
	{
		// Only runs where the project sources are present
		if (!new File("C:\\Users\\devuser\\Documents\\Projects\\touch_portal_win\\PhonePCComm\\src\\TouchPortal.java").exists())
		{
			return;
		}
		
		(new File(AppPaths.getExportFolder() + File.separator + "docs" + File.separator)).mkdirs();
		// Filled in place by the recursive walk below, in the order the directory listing yields
		// files.
		ArrayList<Action> actions = new ArrayList<>();
		collectActions(new File("C:\\Users\\devuser\\Documents\\Projects\\touch_portal_win\\PhonePCComm\\src\\"), actions);

		String html = pageHeader();
		String lastCategory = "";
		// Relies on Action being Comparable; if its ordering groups equal categories, each
		// category gets exactly one heading below.
		Collections.sort(actions);
		for (Action action : actions)
		{
			// Actions whose category is "unknown", in any letter case, are left out of the page
			// entirely.
			if (action.getCategory().equalsIgnoreCase("unknown"))
			{
				continue;
			}

			// The comparison ignores case, so "Mouse" followed by "mouse" stays under one heading,
			// titled with the spelling seen first.
			if (!action.getCategory().equalsIgnoreCase(lastCategory))
			{
				lastCategory = action.getCategory();
				html += categoryHeading(action.getCategory());
			}

			html += actionHtml(action);
		}

		// Closes the containers and tags that pageHeader opened.
		html += pageFooter();

		File docsFolder = new File("C:\\Users\\devuser\\Documents\\Projects\\Website-App-Docs\\docs");
		if (docsFolder.exists())
		{
			try
			{
				FileUtils.write(new File(docsFolder.getAbsolutePath() + File.separator + "overview.html"), html, StandardCharsets.UTF_8);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Depth-first walk: subfolders are descended before later entries of the same folder, and only
	 * files whose path ends in ".java" are loaded.
	 */
	private static void collectActions(File folder, ArrayList<Action> actions)
	{
		for (File entry : folder.listFiles())
		{
			if (entry != null)
			{
				if (entry.isDirectory())
				{
					collectActions(entry, actions);
				}
				else if (entry.getAbsolutePath().endsWith(".java"))
				{
					System.out.println("Processing file: " + entry.getAbsolutePath());
					// A null result means the file did not yield an action; it is skipped.
					Action action = Action.load(entry);
					if (action != null)
					{
						// One entry per type when an action has several
						if (action.getTypes().size() > 1)
						{
							for (String type : action.getTypes())
							{
								// Each copy gets one of the types as its fallback, so an action
								// with types [a, b] yields two entries, one per type.
								Action copy = action.copy();
								copy.setFallbackType(type);

								actions.add(copy);
							}
						}
						else
						{
							actions.add(action);
						}
					}
				}
			}
		}
	}

	/**
	 * Opens html, head, body and two nested divs; pageFooter must close the same two divs, so the
	 * two methods have to change together.
	 */
	private static String pageHeader()
	{
		String header = "";
		header += "<html>";
			header += "<head>";
				header += "<title>Touch Portals Actions Overview</title>";
					header += "<link href=\"https://fonts.googleapis.com/css?family=Droid+Sans|Lobster|Open+Sans|Open+Sans+Condensed:light|Roboto|Montserrat|Merriweather|Oswald|Lora\" rel=\"stylesheet\" type=\"text/css\">";
					header += "<link rel=StyleSheet href=\"theme.css\" type=\"text/css\">";
			header += "</head>";
			header += "<body>";
				header += "<div class=\"mainPositioner\">";
					header += "<div class=\"mainContainer\">";
		return header;
	}

	/**
	 * Maps raw category keys to display names; any key not listed is used as is. Passing a null
	 * category would throw, since a String switch dereferences its argument.
	 */
	private static String categoryHeading(String category)
	{
		String tmpCategory = category;
		switch (category)
		{
			case "state_text":
				tmpCategory = "value text manipulation";
				break;

			case "state_number":
				tmpCategory = "value number manipulation";
				break;

			case "state_values":
				tmpCategory = "value";
				break;

			case "state_button":
				tmpCategory = "button state";
				break;

			case "tpfunction":
				tmpCategory = "utility touch portal functions";
				break;

			case "slobs":
			case "streamlabsdesktop":
			case "sldesktop":
				tmpCategory = "streamlabs desktop";
				break;

			case "clipboard":
				tmpCategory = "utility clipboard";
				break;

			case "keyboard":
				tmpCategory = "input keyboard";
				break;

			case "mouse":
				tmpCategory = "input mouse";
				break;

			case "file":
				tmpCategory = "file input output";
				break;

			case "systemapp":
				tmpCategory = "utility system and applications";
				break;
		}


		
		String heading = "";
			// The anchor id uses the mapped name with spaces turned into underscores, e.g.
			// "state_text" becomes "value text manipulation" and the id
			// "cat_value_text_manipulation".
			heading += "<h1 id=\"cat_" + tmpCategory.replace(" ", "_") + "\">";
			heading += TextUtils.capitalizeWords(tmpCategory);
		heading += "</h1>";
		return heading;
	}

	/**
	 * Renders one action as a nested div block: icon, version, title, type, image, description,
	 * params, optional description file, links, then notes. It also changes the action passed in,
	 * because its displayed type is removed from it.
	 */
	private static String actionHtml(Action action)
	{
		String categoryIconUrl = categoryIconUrl(action.getCategory());

		String id = "";
		// An id attribute is added only for a non-blank link tag; otherwise the container gets no
		// id.
		if (action.getLinkTag() != null && !action.getLinkTag().isBlank())
		{
			id = " id=" + action.getLinkTag() + " ";
		}

		String actionHtml = "";
		actionHtml += "<div class=\"docsActionContainer\" " + id + ">";
			actionHtml += "<div class=\"docsActionCategoryIcon\">";
				actionHtml += "<img src=\"" + categoryIconUrl + "\">";
			actionHtml += "</div>";
			actionHtml += "<div class=\"docsActionCategoryVersion\">";
				actionHtml += action.getAppVersion();
			actionHtml += "</div>";
			actionHtml += "<div class=\"docsActionTopContainer\">";
				actionHtml += "<h2 class=\"docsActionTitle\">";
					actionHtml += TextUtils.capitalizeWords(action.getTitle());
				actionHtml += "</h2>";

				// Only one requirement appendix is shown, checked in this order: pro first, then
				// gu, then md.
				if (action.getRequires().contains("pro") || action.getRequires().contains("Pro"))
				{
					actionHtml += "<span class=\"upgradeRequirementAppendix\">";
						actionHtml += "- Pro Upgrade Required";
					actionHtml += "</span>";
				}
				else if (action.getRequires().contains("gu") || action.getRequires().contains("Gu"))
				{
					actionHtml += "<span class=\"upgradeRequirementAppendix\">";
						actionHtml += "- Graphics Upgrades Required";
					actionHtml += "</span>";
				}
				else if (action.getRequires().contains("md") || action.getRequires().contains("Md"))
				{
					actionHtml += "<span class=\"upgradeRequirementAppendix\">";
						actionHtml += "- Multiple Devices Upgrade Required";
					actionHtml += "</span>";
				}

				actionHtml += "<div class=\"docsActionType\" >";
					// The type is read and then removed from the action, so calling this twice on
					// the same action can show a different type.
					String type = action.getType();
					actionHtml += TextUtils.capitalizeWords(type);
					action.removeType(type);
				actionHtml += "</div>";
			actionHtml += "</div>";

			actionHtml += "<div class=\"docsActionBody\">";

				actionHtml += "<div class=\"docsActionImage\">";
					// A null, blank or "-" image leaves the image div empty but still present.
					if (action.getImage() != null && !action.getImage().isBlank() && !action.getImage().trim().equalsIgnoreCase("-"))
					{
						actionHtml += "<img src=\"" + action.getImage() + "\">";
					}
				actionHtml += "</div>";

				boolean description = false;
				if (!description)
				{
					actionHtml += "<h3 class=\"docsActionDescription\">";
					actionHtml += action.getDescription();
					actionHtml += "</h3>";
				}

				for (Param param : action.getParams())
				{
					actionHtml += "<div class=\"docsActionParamContainer\">";
						actionHtml += "<div class=\"docsActionParamName\">";
							actionHtml += param.getName();
						actionHtml += "</div>";
						actionHtml += "<div class=\"docsActionParamDescription\">";
							actionHtml += param.getType();
						actionHtml += "</div>";

						// The options row is emitted only when the parameter has at least one
						// value.
						if (param.getValues().size() > 0)
						{
							actionHtml += "<div class=\"docsActionParamOptions\">";
								for (String value : param.getValues())
								{
									actionHtml += "<span class=\"docsActionParamOptionsSpan\">" + value + "</span>";
								}
							actionHtml += "</div>";
						}

					actionHtml += "</div>";
				}
			actionHtml += "</div>";

			if (action.getDescriptionFile() != null && !action.getDescriptionFile().isBlank())
			{
				// The file name from the action is resolved against a fixed descriptions folder in
				// the source tree.
				File descriptionFile = new File("C:\\Users\\devuser\\Documents\\Projects\\touch_portal_win\\PhonePCComm\\src\\app\\utils\\docs\\descriptions\\" + action.getDescriptionFile());
				if (descriptionFile != null && descriptionFile.exists() && descriptionFile.isFile())
				{
					try
					{
						// On a read failure the trace is printed and the whole description section
						// is omitted, not partly written.
						String content = FileUtil.readFileText(descriptionFile.getAbsolutePath(), Charsets.UTF_8);

						actionHtml += "<div class=\"docsActionDescriptionFromFile\">";
						actionHtml += content;
						actionHtml += "</div>";
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}

			actionHtml += "<div class=\"docsActionTools\">";

			if (action.getLinkTag() != null && !action.getLinkTag().isBlank())
			{
				actionHtml += "<span class=\"docsActionToolsLinkSpacer\">[ <a class=\"docsActionToolsLink\" target=\"tpdocs\" href=\"https://www.app-docs.example/docs/index.php#" + action.getLinkTag() + "\">Link</a> ]</span>";
			}

			// Same filter as the image: a null, blank or "-" guide produces no link.
			if (action.getGuide() != null && !action.getGuide().isBlank() && !action.getGuide().trim().equalsIgnoreCase("-"))
			{
				actionHtml += "<span class=\"docsActionToolsLinkSpacer\">[ <a class=\"docsActionToolsLink\" target=\"tpguides\" href=\"" + action.getGuide() + "\">Guide</a> ]</span>";
			}

			// FAQ links are numbered from 1 in list order, so two entries read Faq1 and Faq2.
			int index = 1;
			for (Faq faq : action.getFaqs())
			{
				actionHtml += "<span class=\"docsActionToolsLinkSpacer\">[ <a class=\"docsActionToolsLink\" target=\"tpfaq\" href=\"" + faq.getText() + "\">Faq" + index + "</a> ]</span>";
				index++;
			}
			actionHtml += "</div>";

			// The note container is always emitted, and stays empty when the action has no notes.
			actionHtml += "<div class=\"docsActionNoteContainer\">";
				for (String note : action.getNotes())
				{
					actionHtml += "<div class=\"docsActionNote\">";
						actionHtml += "<b>Note:</b> " + note;
					actionHtml += "</div>";
				}
			actionHtml += "</div>";

		actionHtml += "</div>";
		return actionHtml;
	}

	/**
	 * Picks an icon URL by exact, case-sensitive key; some aliases share one icon, and any
	 * unlisted key falls back to the default logo.
	 */
	private static String categoryIconUrl(String category)
	{
		switch (category)
		{
			case "ps":
			case "photoshop":
				return "https://www.app-docs.example/docs/images/icon-ps.png";

			case "utility":
				return "https://www.app-docs.example/docs/images/icon-utility.png";

			case "tpfunction":
				return "https://www.app-docs.example/images/black_logo256.png";

			case "systemapp":
				return "https://www.app-docs.example/docs/images/icon-systemapp.png";

			case "logic":
				return "https://www.app-docs.example/docs/images/icon-logic.png";

			case "twitch":
				return "https://www.app-docs.example/docs/images/icon-twitch.png";

			case "twitter":
				return "https://www.app-docs.example/docs/images/icon-twitter.png";

			case "obs":
				return "https://www.app-docs.example/docs/images/icon_obs.png";

			case "run":
				return "https://www.app-docs.example/docs/images/icon-run.png";

			case "clipboard":
				return "https://www.app-docs.example/docs/images/icon-clipboard.png";

			case "mouse":
				return "https://www.app-docs.example/docs/images/icon-input_mouse.png";

			case "keyboard":
				return "https://www.app-docs.example/docs/images/icon-input_keyboard.png";

			case "nav":
				return "https://www.app-docs.example/docs/images/icon-nav.png";

			case "file":
				return "https://www.app-docs.example/docs/images/icon-file.png";

			case "http":
				return "https://www.app-docs.example/docs/images/icon-http.png";

			case "visuals":
				return "https://www.app-docs.example/docs/images/icon-visuals.png";

			case "media":
				return "https://www.app-docs.example/docs/images/icon-media.png";

			case "input":
				return "https://www.app-docs.example/docs/images/icon-input.png";
		}

		return "https://www.app-docs.example/images/black_logo256.png";
	}

	/**
	 * Closes the two divs, body and html opened by pageHeader, innermost first.
	 */
	private static String pageFooter()
	{
		String footer = "";
					footer += "</div>";
				footer += "</div>";
			footer += "</body>";
		footer += "</html>";

		return footer;
	}
}
