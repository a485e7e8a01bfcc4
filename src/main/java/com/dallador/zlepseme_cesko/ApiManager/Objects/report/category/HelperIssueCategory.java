/*
 * Wraps the nested category response and merges its items into a category tree. Given an id,
 * getSubCategories picks the items with that id. Given none, it groups items under their
 * IssueCategoryGroup, matching groups by id against the passed list so successive pages build one
 * tree, and then empties the response items. hasMore reads the paginator to tell whether more
 * pages exist. The static helpers flatten a tree to its items and reset its display state
 * recursively.
 */
package com.dallador.zlepseme_cesko.ApiManager.Objects.report.category;

import com.google.gson.annotations.SerializedName;
import com.dallador.zlepseme_cesko.ApiManager.Objects.report.issue.Paginator;

import java.util.ArrayList;
import java.util.List;

public class HelperIssueCategory {

    public IssueCategoryResponse data;

    public HelperIssueCategory(IssueCategoryResponse data) {
        this.data = data;
    }

    public class IssueCategoryResponse {
        @SerializedName("accountIssueCategories")
        public AccountIssueCategories data;

        public IssueCategoryResponse(AccountIssueCategories data) {
            this.data = data;
        }
    }

    public class AccountIssueCategories {
        @SerializedName("data")
        public List<IssueCategoryItem> items;
        @SerializedName("paginatorInfo")
        public Paginator paginator;

        public AccountIssueCategories(List<IssueCategoryItem> items, Paginator paginator) {
            this.items = new ArrayList<>();
            this.paginator = paginator;
            this.items = items;
        }
    }

    /**
     * Example with findId null and an empty list: items A and B belong to group G, and C has no
     * group. The first pass gives [G]. The second adds A and B to G's sub-categories and C at top
     * level, returning [G, C].
     */
    public List<BaseIssueCategory> getSubCategories(Integer findId, List<BaseIssueCategory> list) {
        // Shallow copy: the caller's list itself is unchanged, but groups it already holds get new
        // sub-categories in place.
        List<BaseIssueCategory> returnList = new ArrayList<>(list);
        if (data.data != null && data.data.items != null) {
            List<IssueCategoryItem> categories = data.data.items;
            if (findId == null) {
                for (IssueCategoryItem item : categories) {
                    if (item != null && item.issueCategoryGroup != null) {
                        boolean okToAdd = true;
                        for (BaseIssueCategory baseIssueCategory : returnList) {
                            if (baseIssueCategory.equals(item.issueCategoryGroup)) {
                                okToAdd = false;
                                break;
                            }
                        }
                        if (okToAdd) {
                            returnList.add(item.issueCategoryGroup);
                        }
                    }
                }
            }
            for (IssueCategoryItem item : categories) {
                if (findId != null) {
                    if (item.id == findId) {
                        returnList.add(item);
                    }
                } else {
                    if (item.issueCategoryGroup != null) {
                        // Items go to the group instance already in the list, which may be an
                        // object from an earlier page rather than item.issueCategoryGroup itself.
                        for (BaseIssueCategory baseIssueCategory : returnList) {
                            if (baseIssueCategory.equals(item.issueCategoryGroup)) {
                                baseIssueCategory.subCategories.add(item);
                                break;
                            }
                        }
                    } else {
                        returnList.add(item);
                    }
                }
            }
            // Emptying the items means a second call on the same response adds nothing.
            data.data.items = new ArrayList<>();
        }
        return returnList;
    }

    /**
     * True until the current page equals the last page.
     */
    public boolean hasMore() {
        return data.data.paginator.currentPage != data.data.paginator.lastPage;
    }

    /**
     * Depth-first: each group is replaced by its items in order, and elements that are neither
     * groups nor items are dropped.
     */
    public static List<BaseIssueCategory> getCategoryItems(List<BaseIssueCategory> categories) {
        List<BaseIssueCategory> list = new ArrayList<>();
        for (BaseIssueCategory category : categories) {
            if (category instanceof IssueCategoryGroup) {
                list.addAll(getCategoryItems(category.subCategories));
            } else if (category instanceof IssueCategoryItem) {
                list.add(category);
            }
        }
        return list;
    }

    public static void resetCategories(List<BaseIssueCategory> categories) {
        for (BaseIssueCategory category : categories) {
            category.categorySubStep = 1;

            if (category instanceof IssueCategoryGroup) {
                ((IssueCategoryGroup) category).isExpanded = false;
            }

            if (!category.subCategories.isEmpty()) {
                resetCategories(category.subCategories);
            }
        }
    }
}
