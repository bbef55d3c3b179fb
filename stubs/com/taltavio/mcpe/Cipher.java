// Stand-in for the app's string decoder, which the code keeps hidden: it decodes nothing and hands
// each text back as given. Only a test's own call sets the text it hands back instead; nothing in
// the app does.
package com.taltavio.mcpe;

public class Cipher {
    private String answer;

    public void setAnswer(String text) {
        answer = text;
    }

    public String decrypt(String text) {
        return answer != null ? answer : text;
    }
}
