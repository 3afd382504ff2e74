/*
 * Runs the "package" target of example/build.xml in an in-process Ant project whose build.temp
 * points at a temporary folder, then parses the retrieve.xml written there with a namespace-aware
 * parser. Helpers first write fake list-metadata logs into that folder and afterwards flatten each
 * types element to one string, so the expected package content compares as a list. Cases cover
 * logs present, logs absent, every disable attribute set to false, and a folder that cannot be
 * written.
 */
package com.salesforce.masking.ant;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class MaskingPackagerTest {

    /**
     * Lookups use this namespace with local names because the parser is namespace aware.
     */
    private static final String METADATA_NS = "http://soap.sforce.com/2006/04/metadata";

    @Rule
    public TemporaryFolder buildTemp = new TemporaryFolder();

    @Test
    public void writesRetrieveXmlForTheRulesInTheListMetadataLogs() throws Exception {
        writeLog("validationRules.log", "Account.Phone_Required/03d000000000001AAA",
                "Contact.Email_Format/03d000000000002AAA");
        writeLog("workflowRules.log", "Case.Escalate_Priority/01Q000000000001AAA",
                "Lead.Notify_Owner/01Q000000000002AAA");

        Document doc = runPackageTarget();

        assertEquals("Package", doc.getDocumentElement().getLocalName());
        assertEquals(METADATA_NS, doc.getDocumentElement().getNamespaceURI());
        assertEquals(Arrays.asList("* ApexTrigger", "* SharingRules",
                "Account.Phone_Required Contact.Email_Format ValidationRule",
                "Case.Escalate_Priority Lead.Notify_Owner WorkflowRule"), types(doc));
        assertEquals("37.0", doc.getElementsByTagNameNS(METADATA_NS, "version").item(0).getTextContent());
    }

    @Test
    public void listsTheRuleTypesWithNoMembersWhenTheLogsAreMissing() throws Exception {
        Document doc = runPackageTarget();

        assertEquals(Arrays.asList("* ApexTrigger", "* SharingRules", "ValidationRule", "WorkflowRule"), types(doc));
    }

    @Test
    public void writesOnlyTheVersionWhenEveryDisableFlagIsFalse() throws Exception {
        Document doc = runPackageTarget("disableTriggers", "disableSharingRules", "disableValidationRules",
                "disableWorkflowRules");

        assertEquals(Arrays.asList(), types(doc));
        assertEquals("37.0", doc.getDocumentElement().getTextContent().trim());
    }

    @Test(expected = BuildException.class)
    public void failsTheBuildWhenRetrieveXmlCannotBeWritten() throws Exception {
        // Removing the temporary root leaves no folder for retrieve.xml, so executeTarget is
        // expected to throw BuildException.
        this.buildTemp.delete();

        runPackageTarget();
    }

    private void writeLog(String name, String... fullNames) throws Exception {
        List<String> lines = new ArrayList<>();
        for (String fullName : fullNames) {
            lines.add("************************************************************");
            // For "Account.Phone_Required/03d000000000001AAA" the text before the first '.' gives
            // "objects/Account.object"; a name without '.' makes indexOf return -1 and substring
            // throw.
            lines.add("FileName: objects/" + fullName.substring(0, fullName.indexOf('.')) + ".object");
            lines.add("FullName/Id: " + fullName);
            lines.add("Manageable State: unmanaged");
        }
        Files.write(new File(this.buildTemp.getRoot(), name).toPath(), lines);
    }

    private Document runPackageTarget(String... attributesSetToFalse) throws Exception {
        Project project = new Project();
        project.init();
        // Set as a user property before configureProject so that build.xml resolves build.temp to
        // the temporary folder.
        project.setUserProperty("build.temp", this.buildTemp.getRoot().getPath());
        ProjectHelper.configureProject(project, new File("example/build.xml"));
        for (String attribute : attributesSetToFalse) {
            // Assumes the tested task is the first task of "package"; the changed wrapper
            // attribute takes effect when the task is configured at execution.
            project.getTargets().get("package").getTasks()[0].getRuntimeConfigurableWrapper()
                    .setAttribute(attribute, "false");
        }
        project.executeTarget("package");

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        // Reading the file after the target finishes means a test only passes if the target wrote
        // it.
        return dbf.newDocumentBuilder().parse(new File(this.buildTemp.getRoot(), "retrieve.xml"));
    }

    private static List<String> types(Document doc) {
        List<String> types = new ArrayList<>();
        NodeList nodes = doc.getElementsByTagNameNS(METADATA_NS, "types");
        for (int i = 0; i < nodes.getLength(); i++) {
            // Trimming and collapsing whitespace runs turns an indented element into text like
            // "Account.Phone_Required Contact.Email_Format ValidationRule".
            types.add(nodes.item(i).getTextContent().trim().replaceAll("\\s+", " "));
        }
        return types;
    }
}
