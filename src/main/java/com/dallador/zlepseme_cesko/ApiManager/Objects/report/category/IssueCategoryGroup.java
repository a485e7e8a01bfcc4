package com.dallador.zlepseme_cesko.ApiManager.Objects.report.category;

public class IssueCategoryGroup extends BaseIssueCategory {
    /**
     * UI expand state; resetCategories sets it back to false.
     */
    public boolean isExpanded = false;
}
