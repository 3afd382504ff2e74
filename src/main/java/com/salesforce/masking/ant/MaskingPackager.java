/*
 * Ant task that writes a package manifest named retrieve.xml into the build temp directory,
 * listing the metadata types to retrieve. Four flags set from Ant attributes choose which types
 * blocks are written. Triggers and sharing rules use a "*" member. Validation and workflow rule
 * names are read from log files in the same directory. The DOM is built in memory, then written
 * out indented, and any failure becomes a BuildException.
 */
package com.salesforce.masking.ant;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MaskingPackager extends Task {

    /**
     * Holds the input logs and receives retrieve.xml; if it is never set, every path starts with
     * "null/".
     */
    private String buildTemp;

    /**
     * All four flags default to true, so every types block is written unless the Ant attribute
     * sets it to false.
     */
    private boolean disableTriggers = true;
    private boolean disableValidationRules = true;
    private boolean disableSharingRules = true;
    private boolean disableWorkflowRules = true;

    public void execute() throws BuildException {
        super.execute();
        System.out.println("Hello from custom build task.");
        System.out.println("Build Temp: " + this.buildTemp);
        System.out.println("Disable Triggers: " + this.disableTriggers);

        generatePackageXml();
    }

    private void generatePackageXml() {
        String filePath = this.buildTemp + "/retrieve.xml";
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.newDocument();
            Element root = doc.createElementNS("http://soap.sforce.com/2006/04/metadata", "Package");

            doc.appendChild(root);

            // The order of these appends fixes the order of the blocks in the output: triggers,
            // sharing rules, validation rules, workflow rules, then version.
            if (this.disableTriggers) {
                root.appendChild(createTypesNode(doc, "ApexTrigger", Arrays.asList("*")));
            }

            if (this.disableSharingRules) {
                root.appendChild(createTypesNode(doc, "SharingRules", Arrays.asList("*")));
            }

            if (this.disableValidationRules) {
                List<String> vr = parseValidationRules();
                // parseMetadataLogFile returns a list even when the log is missing, so this check
                // passes and an empty list still yields a types element holding only its name.
                if (vr != null) {
                    root.appendChild(createTypesNode(doc, "ValidationRule", vr));
                }
            }

            if (this.disableWorkflowRules) {
                List<String> wr = parseWorkflowRules();
                if (wr != null) {
                    root.appendChild(createTypesNode(doc, "WorkflowRule", wr));
                }
            }

            // Version is appended after all types blocks, so it is the root's last child.
            Element versionNode = doc.createElement("version");
            versionNode.appendChild(doc.createTextNode("37.0"));
            root.appendChild(versionNode);

            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer t = tf.newTransformer();

            t.setOutputProperty(OutputKeys.INDENT, "yes");
            // Sets the indent width to four spaces; the INDENT property above only turns
            // indentation on.
            t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            DOMSource ds = new DOMSource(doc);
            StreamResult result = new StreamResult(new File(filePath));
            t.transform(ds, result);
        } catch (Exception e) {
            // Covers parser setup, DOM building and transform or file-write errors alike.
            throw new BuildException("Could not write " + filePath, e);
        }
    }

    /**
     * Protected so a subclass can supply names from another source; both this method and the
     * workflow one read a fixed log name under buildTemp.
     */
    protected List<String> parseValidationRules() {
        return parseMetadataLogFile(this.buildTemp + "/validationRules.log");
    }

    protected List<String> parseWorkflowRules() {
        return parseMetadataLogFile(this.buildTemp + "/workflowRules.log");
    }

    /**
     * Scans the file line by line and collects one name per "FullName/Id:" line, keeping file
     * order and duplicates. For example, "FullName/Id: Account.Rule1/03d1" loses its prefix, is
     * trimmed and split on '/', giving "Account.Rule1". A line holding only the prefix adds an
     * empty string.
     */
    protected List<String> parseMetadataLogFile(String filePath) {

        List<String> results = new ArrayList<>();

        try (BufferedReader br = new BufferedReader(new FileReader(filePath))) {
            String line = br.readLine();

            while (line != null) {
                // Keep the part of the full name before the first '/'
                if (line.startsWith("FullName/Id:")) {
                    String toAdd = line.replace("FullName/Id:", "").trim().split("/")[0];
                    results.add(toAdd);
                }

                line = br.readLine();
            }
        } catch (IOException e) {
            // A read error is printed and swallowed, so the caller gets whatever names were
            // collected before it.
            e.printStackTrace();
        }

        return results;
    }

    /**
     * Writes one members element per list entry in list order, then the name element after them.
     */
    private Element createTypesNode(Document doc, String name, List<String> members) {
        Element node = doc.createElement("types");

        for (String m : members) {
            Element membersNode = doc.createElement("members");
            membersNode.appendChild(doc.createTextNode(m));
            node.appendChild(membersNode);
        }

        Element nameNode = doc.createElement("name");
        nameNode.appendChild(doc.createTextNode(name));
        node.appendChild(nameNode);

        return node;
    }

    /**
     * Ant calls these setters by matching attribute names before it calls execute.
     */
    public void setBuildTemp(String buildTemp) {
        this.buildTemp = buildTemp;
    }

    public void setDisableTriggers(boolean disableTriggers) {
        this.disableTriggers = disableTriggers;
    }

    public void setDisableValidationRules(boolean disableValidationRules) {
        this.disableValidationRules = disableValidationRules;
    }

    public void setDisableSharingRules(boolean disableSharingRules) {
        this.disableSharingRules = disableSharingRules;
    }

    public void setDisableWorkflowRules(boolean disableWorkflowRules) {
        this.disableWorkflowRules = disableWorkflowRules;
    }
}
