/*
 * Actions a page selector control reports back: new page, delete, folders, aspect ratio.
 */
package app.core.pages;

public interface PageSelectorCallbacks {
	void	onNewPage();
	void	onDeletePage();
	void	onManageFolders();
	void	onAspectRatioChange(double ratio);
}
