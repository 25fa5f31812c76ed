package eu.symevia.cb2g.client;

/**
 * Global, non-persistent data for the application.
 */
public class SdsGlobals {

    private static final SdsConstants.SortMethod DEFAULT_SORT_METHOD = SdsConstants.SortMethod.NAME;
    private static final SdsConstants.FileFilter DEFAULT_FILE_FILTER = SdsConstants.FileFilter.NONE;

    /**
     * The current node sort method.
     */
    private SdsConstants.SortMethod mSortMethod = DEFAULT_SORT_METHOD;

    /**
     * The applied file filter.
     */
    private SdsConstants.FileFilter mFileFilter = DEFAULT_FILE_FILTER;

    /**
     * Ctor. Reads the initial sort method from the resources.
     *
     * @param application The {@link SdsApplication} instance.
     */
    public SdsGlobals(SdsApplication application) {
        String sortMethodName = application.getString(R.string.global_sort_order).toUpperCase();
        for (SdsConstants.SortMethod sortMethod : SdsConstants.SortMethod.values()) {
            if (sortMethod.name().equals(sortMethodName)) {
                mSortMethod = sortMethod;
                break;
            }
        }
    }

    public SdsConstants.SortMethod getSortMethod() {
        return mSortMethod;
    }

    public void setSortMethod(SdsConstants.SortMethod sortMethod) {
        mSortMethod = sortMethod;
    }

    public SdsConstants.FileFilter getFileFilter() {
        return mFileFilter;
    }

    public void setFileFilter(SdsConstants.FileFilter fileFilter) {
        mFileFilter = fileFilter;
    }
}
