/*
 * Models the help screen payload under the help key: one contact block with a description, phone
 * and email, and a list of FAQ categories. Each category has a code and a display name and holds
 * its own list of question, answer and id entries. Gson walks HelpResponseItem first, then
 * ContactItem and FaqItem, then FaqCategoryItem.
 */
package hr.valviro.appetit.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class HelpResponse {
    @SerializedName("help")
    private HelpResponseItem helpResponseItem;

    public HelpResponseItem getHelpResponseItem() {
        return helpResponseItem;
    }

    public class ContactItem {
        @SerializedName("description")
        private String description;
        @SerializedName("phone")
        private String phone;
        @SerializedName("email")
        private String email;

        public String getDescription() {
            return description;
        }

        public String getPhone() {
            return phone;
        }

        public String getEmail() {
            return email;
        }
    }

    public class FaqItem {
        /**
         * category and category_name are two separate keys; getCategory returns the first and
         * getCategoryName the second.
         */
        @SerializedName("category")
        private String category;
        @SerializedName("category_name")
        private String categoryName;
        @SerializedName("items")
        private List<FaqCategoryItem> items;

        public String getCategoryName() {
            return categoryName;
        }

        public String getCategory() {
            return category;
        }

        public List<FaqCategoryItem> getItems() {
            return items;
        }

        public class FaqCategoryItem {
            @SerializedName("question")
            private String question;

            public String getQuestion() {
                return question;
            }

            public String getAnswer() {
                return answer;
            }

            public String getId() {
                return id;
            }

            @SerializedName("answer")
            private String answer;
            @SerializedName("id")

            private String id;

        }
    }

    public class HelpResponseItem {
        /**
         * Both fields are package-private with no setters, so only Gson and same-package code can
         * assign them.
         */
        @SerializedName("contact")
        ContactItem contactItem;
        @SerializedName("faqs")
        List<FaqItem> faqItemList;

        public ContactItem getContactItem() {
            return contactItem;
        }

        public List<FaqItem> getFaqItemList() {
            return faqItemList;
        }
    }
}
