package app.filter.node;

import android.opengl.GLES20;

import app.gl2.FullScreenQuad;
import app.gl2.ShaderProgram;
import app.gl2.Texture;
import app.gl2.VertexShader;
import app.gl2.VertexShader2;
import app.settings2.Preferences;

import com.beltevik.sdk.common.ext.filter.EditFilterCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Runs a FilterGraph over an input texture. The graph's nodes become one fragment shader: each
 * node is a function of the colour and texture coordinate (its getLabel declarations, its
 * getTypeName body), applied in priority order. The result is drawn as a full-screen quad into
 * whatever target is bound.
 */
public class FilterChain {
   public static final String VERTEX_SHADER = "attribute vec4 position;"
         + "varying highp vec2 texture_coordinate;"
         + "void main() { gl_Position = vec4(position.xy, 0.0, 1.0); texture_coordinate = position.zw; }";

   public FilterGraph graph;
   public Texture input;
   public int inputTextureId;

   public ShaderProgram program;
   public FullScreenQuad quad;
   public int inputLocation = -1;
   /**
    * The nodes the current program was built from, in the order they run.
    */
   public List<FilterNode> linked = new ArrayList<>();
   /**
    * Set whenever the graph or its nodes change, so the next render rebuilds the program.
    */
   public boolean dirty = true;

   public void setGraph(FilterGraph graph) {
      this.graph = graph;
      dirty = true;
   }

   public void setInput(Texture input) {
      this.input = input;
      this.inputTextureId = input.handle;
   }

   public void setInput(int textureId) {
      this.inputTextureId = textureId;
   }

   public void setEffects(Collection<Preferences> effects) {
      getGraph().setEffects(effects);
      dirty = true;
   }

   public void applyEdit(EditFilterCollection edit) {
      if (getGraph().applyFilters(edit))
         dirty = true;
   }

   /**
    * The nodes drop their GL objects (curve textures) and the program is rebuilt on the next render.
    */
   public void refresh() {
      getGraph().refreshNodes();
      dirty = true;
   }

   /**
    * After a pause the GL context may be gone: the handles are forgotten, not deleted.
    */
   public void initialize() {
      program = null;
      quad = null;
      refresh();
   }

   /**
    * Deletes the program and quad on the GL thread.
    */
   public void clear() {
      if (program != null)
         program.release();
      if (quad != null)
         quad.release();
      program = null;
      quad = null;
      linked.clear();
      dirty = true;
   }

   public FilterGraph getGraph() {
      if (graph == null)
         graph = new FilterGraph();
      return graph;
   }

   public void build() {
      clear();
      FilterGraph g = getGraph();
      StringBuilder declarations = new StringBuilder();
      StringBuilder functions = new StringBuilder();
      StringBuilder calls = new StringBuilder();
      if (g.enabled) {
         for (Preferences p : g.nodes.values()) {
            FilterNode node = (FilterNode) p;
            if (!node.isEnabled())
               continue;
            int i = linked.size();
            linked.add(node);
            declarations.append(node.getLabel());
            functions.append("highp vec4 applyFilter").append(i)
                  .append("(highp vec4 input_color, highp vec2 texture_coordinate){")
                  .append(node.getTypeName()).append("}");
            calls.append("color = applyFilter").append(i).append("(color, texture_coordinate);");
         }
      }
      String fragment = "precision highp float;"
            + "uniform sampler2D input_texture;"
            + "varying highp vec2 texture_coordinate;"
            + declarations + functions
            + "void main() { highp vec4 color = texture2D(input_texture, texture_coordinate);"
            + calls + "gl_FragColor = color; }";
      // VertexShader is the GL_FRAGMENT_SHADER class, VertexShader2 the vertex one.
      program = new ShaderProgram().addShader(new VertexShader2(VERTEX_SHADER)).addShader(new VertexShader(fragment)).link();
      quad = new FullScreenQuad(program, "position");
      inputLocation = GLES20.glGetUniformLocation(program.program, "input_texture");
      for (FilterNode node : linked)
         node.applyIndex(program.program);
      dirty = false;
   }

   public void render() {
      if (dirty || program == null)
         build();
      program.use();
      GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTextureId);
      GLES20.glUniform1i(inputLocation, 0);
      for (FilterNode node : linked) {
         // A node reads the chain's input when it needs neighbouring pixels.
         node.linkInto(new EventQueue[] { new EventQueue(inputTextureId), null }, false, graph.context);
         node.process();
         // Binds the node's own textures (curves, input copy) to their units.
         node.bindTextures();
      }
      quad.draw();
      for (FilterNode node : linked)
         node.onFinish();
      GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
      program.unuse();
   }
}
