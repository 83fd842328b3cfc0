/*
 * Turns substrings matching registered regex rules into clickable, styled spans, both in plain
 * text and in TextViews. Rules are added through a fluent API and applied in the order added. Each
 * match gets a LinkSpan that holds its rule, which supplies the draw style and reports the matched
 * text to the rule's listener on tap.
 */
package com.galridex.reader.utility;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextLinker {
    ArrayList rules = new ArrayList();
    
    /**
     * Builds a style that only sets the paint's link color; ClickableSpan then draws with that
     * color and an underline.
     */
    public TextLinker addColoredRule(Pattern pattern, int color, LinkClickListener listener) {
        
        LinkStyle style = new LinkStyle(color) {
            @Override
            void applyStyle(TextPaint tp) {
                tp.linkColor = color;
            }
        };
        
        return addRule(pattern, style, listener);
    }
    
    public TextLinker addRule(Pattern pattern, LinkStyle style, LinkClickListener listener) {
        LinkRule rule = new LinkRule(pattern, style, listener);
        rules.add(rule);
        return this;
    }
    
    /**
     * Scans a copy of the text once per rule; matches from different rules may overlap, and each
     * match gets its own span with flags 0.
     */
    public SpannableStringBuilder linkify(CharSequence text) {
        SpannableStringBuilder str = new SpannableStringBuilder(text);
        
        for(LinkRule rule : (ArrayList<LinkRule>) rules) {
            Matcher matcher = rule.pattern.matcher(str);
            while(matcher.find()) {
                int start = matcher.start();
                int end = matcher.end();
                ClickableSpan span = new LinkSpan(rule);
                str.setSpan(span, start, end, 0);
            }
            
        }
        
        return str;
    }
    
    public void linkifyView(TextView tv) {
        CharSequence text = tv.getText();
        SpannableStringBuilder str = linkify(text);
        tv.setText(str);
        // Without LinkMovementMethod the TextView does not route taps to the spans, so onClick
        // would never run.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }
    
    public class LinkSpan extends ClickableSpan {
        LinkRule rule;
        
        public LinkSpan(LinkRule rule) {
            this.rule = rule;
        }
        
        @Override
        public void onClick(View widget) {
            // Reads the span's own bounds back from the view's text, so the span must still be
            // attached there; the reported text is whatever those bounds now cover.
            if (rule.listener != null) {
                Spanned s = (Spanned) ((TextView)widget).getText();
                int start = s.getSpanStart(this);
                int end = s.getSpanEnd(this);
                CharSequence text = s.subSequence(start, end);
                rule.listener.onLinkClicked(text.toString());
            }
            
            widget.invalidate();
        }
        
        @Override
        public void updateDrawState(TextPaint tp) {
            // The style runs before super because ClickableSpan's draw state copies linkColor into
            // the paint color and underlines it.
            if (rule.style != null) {
                rule.style.applyStyle(tp);
            }
            super.updateDrawState(tp);
        }
    }
    
    public class LinkRule {
        public Pattern pattern;
        public LinkStyle style;
        public LinkClickListener listener;
        
        public LinkRule(Pattern pattern, LinkStyle style, LinkClickListener listener) {
            this.pattern = pattern;
            this.style = style;
            this.listener = listener;
        }
    }
    
    public static abstract class LinkStyle {
        public int color;
        
        public LinkStyle(int color) {
            this.color = color;
        }
        
        abstract void applyStyle(TextPaint tp); 
    }
    

    public interface LinkClickListener {
        void onLinkClicked(String text);
    }
    
}
