/*
 * Holds the FAQ list read from the faqList key. Each entry carries a section, an id, a question,
 * an answer and a free text field, all as strings.
 */
package hr.valviro.appetit.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FaqResponse {
    @SerializedName("faqList")
    List<FaqListItem> faq;

    public List<FaqListItem> getFaq() {
        return faq;
    }

    public class FaqListItem {
        @SerializedName("section")
        private String section;
        @SerializedName("id")
        private String id;
        @SerializedName("question")
        private String question;
        @SerializedName("answer")
        private String answer;
        /**
         * text is mapped separately from question and answer. Each getter returns its value as the
         * server sent it, or null when the key is absent.
         */
        @SerializedName("text")
        private String text;


        public String getText() {
            return text;
        }

        public String getSection() {
            return section;
        }

        public String getId() {
            return id;
        }

        public String getQuestion() {
            return question;
        }

        public String getAnswer() {
            return answer;
        }
    }
}
