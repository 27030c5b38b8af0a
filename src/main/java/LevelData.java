import javax.microedition.lcdui.Image;

/**
 * The link pages of screens 26, 27, 32 and 35: one menu page per link record, paged with left and
 * right, with a menu for a link that failed to open (page -1) and one for the "nolink" entry
 * (page -2).
 */
public final class LevelData {
    private static final int FAIL_TEXT = 83;
    private static final int NO_LINK_TEXT = 84;
    private static final int OK_TEXT = 93;
    private static final int BACK_TEXT = 72;
    // link records as {title, url, body, image}, transposed to records[field][record]
    public static int[][] records;
    public static String[] links = new String[0];
    public static Menu[] pages;
    public static int pageCount;
    public static Menu activeMenu;
    public static Menu failMenu;
    public static Menu noLinkMenu;
    public static int currentPage;
    public static int shownPage;
    public static int savedPage;
    public static String selectedLink;
    public static int selectCommand;
    public static int animTime;
    public static Image leftArrowImage;
    public static Image rightArrowImage;

    /** The link texts that ImageLoader.queueLoad fetched. */
    public static String[] getNames() {
        return ImageLoader.queuedTexts;
    }

    /** One page a link: its title (or image), its body to choose, and a back item. */
    public static void buildPages(int[] urls, int[] images, int[] titles, int[] bodies, String[] names, int select, int back) {
        // images, titles and bodies must be at least as long as urls.
        int count = urls.length;
        leftArrowImage = ImageLoader.getImage(262157);
        rightArrowImage = ImageLoader.getImage(262156);
        // With more than one page each side keeps room for an arrow and 5 pixels, which needs
        // rightArrowImage to have loaded; one page takes the full width.
        int margin = count > 1 ? rightArrowImage.getWidth() + 5 : 0;
        links = new String[count];
        pages = new Menu[count];
        pageCount = count;
        selectCommand = select;
        for (int i = 0; i < count; i++) {
            // urls, titles and bodies hold indexes into names, not text ids.
            links[i] = names[urls[i]];
            Menu page = new Menu();
            page.init(26, 2, 1);
            page.setTitle(names[titles[i]], ImageLoader.getImage(images[i]), 0);
            // Item 0 chooses the link with command select, item 1 goes back.
            page.setItem(0, 0, names[bodies[i]], null, select);
            page.setItem(1, 0, ImageLoader.getText(BACK_TEXT), null, back);
            // The margin is taken off both sides of each page.
            page.setBounds(0, 0, ImageLoader.getWidth() - 2 * margin, ImageLoader.getHeight());
            pages[i] = page;
        }
        failMenu = messageMenu(FAIL_TEXT, back);
        noLinkMenu = messageMenu(NO_LINK_TEXT, back);
        // Every rebuild starts on the first page with no menu active.
        currentPage = 0;
        shownPage = 0;
        savedPage = 0;
        activeMenu = null;
    }

    private static Menu messageMenu(int text, int back) {
        Menu menu = new Menu();
        menu.init(26, 1, 1);
        menu.setTitle(ImageLoader.getText(text), (Image) null, 0);
        menu.setItem(0, 0, ImageLoader.getText(OK_TEXT), null, back);
        menu.setBounds(0, 0, ImageLoader.getWidth(), ImageLoader.getHeight());
        return menu;
    }
}
