/*
 * Maps node classification codes and file extensions to drawable, string and color resource IDs
 * for display. Classification codes other than public, internal and confidential fall back to the
 * strictly confidential resources. A null or unmatched extension falls back to a generic file icon
 * or the primary icon color. Extension groups are tested in a fixed order and the first match
 * wins, so an extension listed in two groups gets the earlier group's resource.
 */
package eu.symevia.cb2g.client;

public class BrandingUtils {

    /**
     * Any code outside the three named cases, including unexpected values, gets the strictly
     * confidential icon.
     */
    public static int getClassDrawableId(int classCode) {
        int drawableId;
        switch (classCode) {
            case SdsConstants.NodeClassification.PUBLIC:
                drawableId = R.drawable.ic_class_public_24dp;
                break;
            case SdsConstants.NodeClassification.INTERNAL:
                drawableId = R.drawable.ic_class_internal_24dp;
                break;
            case SdsConstants.NodeClassification.CONFIDENTIAL:
                drawableId = R.drawable.ic_class_confidential_24dp;
                break;
            default:
                drawableId = R.drawable.ic_class_strictly_confidential_24dp;
                break;
        }
        return drawableId;
    }

    /**
     * Uses the same cases and the same fallback as getClassDrawableId, so the label always matches
     * the icon for a given code.
     */
    public static int getClassTextId(int classCode) {
        int textId;
        switch (classCode) {
            case SdsConstants.NodeClassification.PUBLIC:
                textId = R.string.file_class_public;
                break;
            case SdsConstants.NodeClassification.INTERNAL:
                textId = R.string.file_class_internal;
                break;
            case SdsConstants.NodeClassification.CONFIDENTIAL:
                textId = R.string.file_class_confidential;
                break;
            default:
                textId = R.string.file_class_strict_confidential;
                break;
        }
        return textId;
    }

    /**
     * A null extension skips every check and keeps the generic icon. Groups are tested in this
     * order: Word, PowerPoint, Excel, PDF, image, audio, video, text.
     */
    public static int getFileDrawableId(String fileExtension) {
        int drawableId = R.drawable.ic_file_black_24dp;
        if (fileExtension != null) {
            if (SdsUtils.contains(SdsConstants.FileExtensions.WORD, fileExtension)) {
                drawableId = R.drawable.ic_file_word_24dp;
            } else if (SdsUtils.contains(SdsConstants.FileExtensions.POWERPOINT, fileExtension)) {
                drawableId = R.drawable.ic_file_powerpoint_24dp;
            } else if (SdsUtils.contains(SdsConstants.FileExtensions.EXCEL, fileExtension)) {
                drawableId = R.drawable.ic_file_excel_24dp;
            } else if (SdsUtils.contains(SdsConstants.FileExtensions.PDF, fileExtension)) {
                drawableId = R.drawable.ic_file_pdf_24dp;
            } else if (SdsUtils.contains(SdsConstants.FileExtensions.IMAGE, fileExtension)) {
                drawableId = R.drawable.ic_file_image_24dp;
            } else if (SdsUtils.contains(SdsConstants.FileExtensions.AUDIO, fileExtension)) {
                drawableId = R.drawable.ic_file_audio_24dp;
            } else if (SdsUtils.contains(SdsConstants.FileExtensions.VIDEO, fileExtension)) {
                drawableId = R.drawable.ic_file_video_24dp;
            } else if (SdsUtils.contains(SdsConstants.FileExtensions.TEXT, fileExtension)) {
                drawableId = R.drawable.ic_file_document_24dp;
            }
        }
        return drawableId;
    }

    /**
     * Only the Word, PowerPoint, Excel and PDF groups get their own color. Image, audio, video and
     * text files keep the primary icon color even though they have their own icons.
     */
    public static int getFileColorId(String fileExtension) {
        int colorId = R.color.icon_color_primary;
        if (fileExtension != null) {
            if (SdsUtils.contains(SdsConstants.FileExtensions.WORD, fileExtension)) {
                colorId = R.color.file_word;
            } else if (SdsUtils.contains(SdsConstants.FileExtensions.POWERPOINT, fileExtension)) {
                colorId = R.color.file_powerpoint;
            } else if (SdsUtils.contains(SdsConstants.FileExtensions.EXCEL, fileExtension)) {
                colorId = R.color.file_excel;
            } else if (SdsUtils.contains(SdsConstants.FileExtensions.PDF, fileExtension)) {
                colorId = R.color.file_pdf;
            }
        }
        return colorId;
    }
}
