/*
 * Builds an HTML report of evaluation macro results, one block per scenario, for display in a
 * browser widget. A lazily created singleton reads the working path from the activator on
 * construction and then picks the pass and fail icon files. If both icons exist under the
 * TessyRootPath pictures folder, those files are used. Otherwise GIFs made from plugin images are
 * written into the working path. createBrowserText wraps appendMacroStatesAsHTML, which also asks
 * the IteApiHelper singleton for test case numbers, so that helper must already be initialised;
 * dispose deletes only generated icons and clears the singleton.
 */
package com.obbebex.tessy.scenarioeditor.helper;

import com.obbebex.tessy.sce.api.EvalMacro;
import com.obbebex.tessy.sce.api.Scenario;
import com.obbebex.tessy.scenarioeditor.base.SCEActivator;

import java.io.File;
import java.text.FieldPosition;
import java.text.MessageFormat;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;

/**
 * This class is for creation of macro states in HTML format which can be
 * displayed via a Browser widget.
 */
public class EvalMacroReportFactory
{
	/**
	 * Both start as a bare file name with a leading backslash; createImageData prefixes a folder,
	 * after which they are full paths used as IMG sources and as deletion targets in dispose.
	 */
	private String PASSED = "\\ts_success.gif"; //TODO: Will be filled by part of icon path 
	private String FAILED = "\\ts_miss.gif"; //TODO: Will be filled by part of icon path

	/**
	 * Assigned by the constructor itself, not by getInstance.
	 */
	private static EvalMacroReportFactory instance = null;

	private String workpath;

	/**
	 * True when the icons were found under the Tessy root rather than generated, which tells
	 * dispose to leave the files in place.
	 */
	private boolean bTessyPathUsed;

	private EvalMacroReportFactory() 
	{
		// Set before createImageData runs, so the object is already registered as the instance
		// while its icons are being prepared.
		instance = this;
		workpath = SCEActivator.getDefault().getWorkingPath();
		
		createImageData();
	}

	/**
	 * After dispose has cleared the instance, the next call builds a fresh factory and prepares
	 * the icons again.
	 */
	public static EvalMacroReportFactory getInstance() 		
	{
		if(instance == null)
			new EvalMacroReportFactory();

		return instance;
	}

	public void createImageData()	 		
	{
		String szTessyRootPath = System.getProperty("TessyRootPath");
		bTessyPathUsed = false;
		if (szTessyRootPath != null) {
			// Example: TessyRootPath "C:\T" leads to checking
			// "C:\T\report\tessy\pictures\ts_miss.gif" and the matching success icon.
			szTessyRootPath += "\\report\\tessy\\pictures";
			// Both icons must exist; if either is missing, both are generated instead.
			if (new File(szTessyRootPath + FAILED).exists()
					&& new File(szTessyRootPath + PASSED).exists()) {
				FAILED = szTessyRootPath + FAILED;
				PASSED = szTessyRootPath + PASSED;
				bTessyPathUsed = true;
			}
		}

		if (!bTessyPathUsed) {
			// Each createImage allocates a new image, so it is disposed right after its pixel data
			// has been saved as GIF.
			Image icon = PluginImages.getImageDescriptorMap("greenhook").get("obj16").createImage();
			ImageLoader loader = new ImageLoader();
			loader.data = new ImageData[] { icon.getImageData() };
			this.PASSED = workpath + PASSED;
			loader.save(this.PASSED, SWT.IMAGE_GIF);
			icon.dispose();
			
			icon = PluginImages.getImageDescriptorMap("redcross").get("obj16").createImage();
			// The same loader is reused; only its data is replaced before the second save.
			loader.data = new ImageData[] { icon.getImageData() };
			this.FAILED = workpath + FAILED;
			loader.save(this.FAILED, SWT.IMAGE_GIF);
			icon.dispose();
		}
	}

	public void dispose() 		
	{
		// Files found under the Tessy root are not deleted; only icons this class wrote into the
		// working path are removed.
		if (!bTessyPathUsed) {
			File failed = new File(FAILED);
			if (failed.exists())
				failed.delete();

			File passed = new File(PASSED);
			if (passed.exists())
				passed.delete();
		}
		instance = null;
	}
	
	public String createBrowserText(List<Scenario> scenarios) {
		StringBuffer textBuffer = new StringBuffer("<HTML>");
		// The result holds the table markup between the HTML tags, and the closing tags appended
		// by appendMacroStatesAsHTML end up before the final HTML close.
		appendMacroStatesAsHTML(textBuffer, scenarios);
		textBuffer.append("</HTML>");
		return textBuffer.toString();
	}
	
	/**
	 * Emits a header row per scenario with name, test case number and an overall icon, then one
	 * row per macro, then closing tags. Failed text is red and bold. Row shading alternates on a
	 * counter that runs across all scenarios and is not reset between them.
	 */
	protected void appendMacroStatesAsHTML(StringBuffer buffer, List<Scenario> scenarios) {
		final String lightOkBgColor = "white";
		final String lightOkColor = "black";

		final String darkOkBgColor = "#dcdcdc"; //gainsboro
		final String darkOkColor = "black";

		final String lightNotOkBgColor = "white";
		final String lightNotOkColor = "#FF0000";

		final String darkNotOkBgColor = "#dcdcdc";
		final String darkNotOkColor = "#FF0000";

		buffer.append("<TABLE ALIGN=\"left\" " +
				"BGCOLOR=\"white\" " +
				"WIDTH=\"100%\" " +
				"BORDER=\"1\" " +
				"CELLSPACING=\"0\" " +
				"CELLPADDING=\"0\">");
		// Arguments: {0} scenario name, {1} test case number (-1 when none matches the scenario id
		// as foreign id), {2} icon path. MessageFormat formats the number with the locale's
		// grouping, so 1234 may appear as "1,234".
		MessageFormat mf1 = new MessageFormat(
				"<TR>" +
				"<TD colspan=\"2\" ALIGN=\"center\">" +
					"<TABLE ALIGN=\"left\" " +
						"BGCOLOR=\"CornflowerBlue\" " +
						"WIDTH=\"100%\" " +
						"BORDER=\"0\" " +
						"CELLSPACING=\"0\" " +
						"CELLPADDING=\"0\">" +
						"<TR BGCOLOR=\"CornflowerBlue\">" +
							"<TD ALIGN=\"center\">" +
								"<FONT FACE=\"tahoma\" SIZE=\"-1\" COLOR=\"white\">" +
								"<B>{0} {1}</B>" +//scenarioname
								"</FONT>" +
							"</TD>" +
							"<TD ALIGN=\"right\" WIDTH=\"55\">" +
								"<IMG " +
									"BORDER=\"0\" " +
									"ALIGN=\"right\" " +
									"src=\"{2}\" " +//success.gif
									"WIDTH=\"12\" HEIGHT=\"12\" " +
									"alt=\"success\"/>" +
							"</TD>" +
						"</TR>" +
					"</TABLE>" +
				"</td>" +
				"<TR>" +
					"<TD WIDTH=\"100%\" colspan=\"2\">" +
					"<TABLE " +
						"ALIGN=\"center\" " +
						"BGCOLOR=\"black\" " +
						"WIDTH=\"100%\" " +
						"BORDER=\"0\" " +
						"CELLSPACING=\"0\" " +
						"CELLPADDING=\"0\">");

		// Arguments: {0} background, {1} text colour, {2} to {5} name, actual, operator and
		// expected, {6} icon path, {7}/{8} opening and closing bold tags, which are empty for
		// passed macros.
		MessageFormat mf = new MessageFormat
		(
				"<TR> " +
					"<TD WIDTH=\"30%\" " +
						"BGCOLOR=\"{0}\" " +//bgcolor --
						"ALIGN=\"left\">" +
					"<FONT COLOR=\"{1}\" " +
					"FACE=\"tahoma\"" +
					" SIZE=\"-2\">" +
					"{7}{2}{8}" + //macroname
					"</FONT>" +
				"</TD>" +

				"<TD WIDTH=\"25%\" " +
					"BGCOLOR=\"{0}\" " +
					"ALIGN=\"left\">" +
				"<FONT COLOR=\"{1}\" " +
				"FACE=\"tahoma\"" +
				" SIZE=\"-2\">" +
				"{7}{3}{8} " +//actual value
				"</FONT>" +
			"</TD>" +

			"<TD WIDTH=\"10%\" " +
				"BGCOLOR=\"{0}\" " +
				"ALIGN=\"left\">" +
			"<FONT COLOR=\"{1}\" " +
			"FACE=\"tahoma\"" +
			" SIZE=\"-2\">" +
			"{7}{4}{8}" + //operator
			"</FONT>" +
		"</TD>" +

		"<TD WIDTH=\"25%\" " +
			"BGCOLOR=\"{0}\" " +
			"ALIGN=\"left\">" +
		"<FONT COLOR=\"{1}\" " +
		"FACE=\"tahoma\"" +
		" SIZE=\"-2\">" +
		"{7}{5}{8}" + //expected
		"</FONT>" +
	"</TD>" +

	"<TD WIDTH=\"10%\" " +
	"BGCOLOR=\"{0}\" " +
	"ALIGN=\"right\">" +
	"<FONT " +
	"FACE=\"tahoma\"" +
	" SIZE=\"-2\">" +
	"<IMG SRC=\"{6}\" " +//result.image
	"WIDTH=\"12\" HEIGHT=\"12\" " +
	"alt=\"success\"/>&nbsp;&nbsp;" +
	"</FONT>" +
	"</TD>" +
	"</TR>");
		MessageFormat mf2 = new MessageFormat
		(
				"</TABLE>" +
			"</TD>" +
		"</TR>"
		);
		// Counts macro rows across every scenario. Odd counts get the light style and even counts
		// the dark one.
		int cnt = 0;
		int cnt2 = 1;
		int i = 1;
		// Read here, after createImageData has turned the fields into full paths; index 0 is the
		// passed icon and index 1 the failed one.
		String img[] = new String[2];
		img[0] = PASSED;
		img[1] = FAILED;
		for (Scenario currentScenario : scenarios) {
			// A scenario with no macros keeps this true and gets the passed icon.
			boolean allMacrosPassed = true;

			List<EvalMacro> evalMacroList = currentScenario.getEvalMacroList();
			for (EvalMacro eval : evalMacroList) {
				if(!eval.getResult())
				{
					allMacrosPassed = false;
					break;
				}
			}

			String scenarioname = "";
			// An empty name is shown as "Scenario"; any other name, null included, is passed on
			// unchanged.
			if ("".equals(currentScenario.getName())) {
				scenarioname = "Scenario";
			} else {
				scenarioname = currentScenario.getName();
			}

			mf1.format(new Object[] {
					scenarioname,
					IteApiHelper.getInstance().getTestcaseNumber(currentScenario.getId()),

					allMacrosPassed ? "" + img[0] : "" + img[1]
			}, buffer, new FieldPosition(0));

			for (EvalMacro eval : evalMacroList) {
				final boolean isSuccess = eval.getResult();
				cnt++;
				cnt2++;
				// Example: the first macro overall has cnt 1, which is odd, so it gets a white
				// background; if it failed, its text is #FF0000 and bold.
				mf.format(new Object[] {
						cnt % 2 > 0 ?
								isSuccess ? lightOkBgColor : lightNotOkBgColor
								: isSuccess ? darkOkBgColor : darkNotOkBgColor,
						cnt % 2 > 0 ?
								isSuccess	? lightOkColor : lightNotOkColor
								: isSuccess ? darkOkColor : darkNotOkColor,
						eval.getName(),
						eval.getActual(),
						eval.getEval().toString(),
						eval.getExpected(),
						isSuccess ? "" + img[0] : "" + img[1],

								isSuccess ? "" : "<B>", isSuccess ? "" : "</B>"
				}, buffer, new FieldPosition(0));
			}
			// Closes the inner table, cell and row opened at the end of mf1.
			buffer.append(mf2.format(new Object[]{}));
		}

		// Closes the outer table opened at the start of this method.
		buffer.append("</table></html>");
	}
}
